/*
 * Declares the singleton Dagger graph. Its factory binds an application Context, and the graph
 * hands out VtmGroupProvider directly plus a subcomponent that injects AuthPresenter.
 */
package ru.zenrenix.taxophone.di

import android.content.Context

import dagger.BindsInstance
import dagger.Component
import dagger.Subcomponent

import javax.inject.Singleton

import ru.zenrenix.taxophone.provider.vtm_group.VtmGroupProvider
import ru.zenrenix.taxophone.ui.auth.AuthPresenter

@Singleton
@Component
interface AppComponent {

    fun presenterComponent(): PresenterComponent

    fun vtmGroupProvider(): VtmGroupProvider

    @Component.Factory
    interface Factory {
        fun create(@BindsInstance context: Context): AppComponent
    }
}

@Subcomponent
interface PresenterComponent {
    fun inject(presenter: AuthPresenter)
}
