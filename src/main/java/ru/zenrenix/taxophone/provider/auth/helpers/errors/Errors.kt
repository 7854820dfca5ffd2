/*
 * Typed failures that AuthProvider raises for specific server error codes, so callers can tell
 * them apart by class.
 */
package ru.zenrenix.taxophone.provider.auth.helpers.errors

class TooFrequentRequestException : Exception("Code requested too frequently")

class BlackListException : Exception("Phone number is black-listed")

class ClientNotRegisteredException : Exception("Client is not registered")

class MobileAppNotAllowedException : Exception("Mobile app is not allowed for this client")
