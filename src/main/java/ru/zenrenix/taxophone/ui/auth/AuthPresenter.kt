/*
 * Runs a sign-in and profile screen: user input is kept in an AuthData object, the view is
 * switched among input, code-check, mail-check, mail-confirmed and profile display states, and
 * AuthProvider and ClientInfoProvider are called to request SMS codes, confirm them, register and
 * update the profile. The init block injects the providers and restores saved input, and
 * attachView must run before any method that touches the view. Every Rx subscription is added to
 * one CompositeDisposable that onViewDestroy disposes. A successful sign-in or profile update
 * resets the stored state and restarts InitialActivity. Profile photos are picked or captured,
 * optionally cropped, kept as profile.jpg in the app files directory and shown through Glide.
 */
package ru.zenrenix.taxophone.ui.auth

import android.Manifest
import android.app.DatePickerDialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.auth.ActionCodeSettings

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.schedulers.Schedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.UUID
import java.util.concurrent.TimeUnit

import javax.inject.Inject

import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.common.dialogs.BlackListDialog
import ru.zenrenix.taxophone.common.dialogs.ClearUserProfileDialog
import ru.zenrenix.taxophone.common.dialogs.ClientNotRegisteredDialog
import ru.zenrenix.taxophone.common.dialogs.DataLossDialog
import ru.zenrenix.taxophone.common.dialogs.MobileAppNotAllowedDialog
import ru.zenrenix.taxophone.common.dialogs.SmsSendErrorDialog
import ru.zenrenix.taxophone.common.dialogs.TooFrequentErrorDialog
import ru.zenrenix.taxophone.common.dialogs.UnauthorizedAccessDialog
import ru.zenrenix.taxophone.domain.top_bar.TopBarActions
import ru.zenrenix.taxophone.provider.analytics.AnalyticsProvider
import ru.zenrenix.taxophone.provider.auth.AuthProvider
import ru.zenrenix.taxophone.provider.auth.helpers.PhoneNumbersHelper
import ru.zenrenix.taxophone.provider.auth.helpers.errors.BlackListException
import ru.zenrenix.taxophone.provider.auth.helpers.errors.ClientNotRegisteredException
import ru.zenrenix.taxophone.provider.auth.helpers.errors.MobileAppNotAllowedException
import ru.zenrenix.taxophone.provider.auth.helpers.errors.TooFrequentRequestException
import ru.zenrenix.taxophone.provider.auth.models.AuthData
import ru.zenrenix.taxophone.provider.auth.models.ProfileData
import ru.zenrenix.taxophone.provider.client_info.ClientInfoProvider
import ru.zenrenix.taxophone.provider.client_info.models.ClientInfo
import ru.zenrenix.taxophone.provider.locale.LocaleProvider
import ru.zenrenix.taxophone.provider.logging.LoggingProvider
import ru.zenrenix.taxophone.provider.taxi_company.TaxiCompanyProvider
import ru.zenrenix.taxophone.provider.vtm_group.VtmGroupProvider
import ru.zenrenix.taxophone.utils.ClipboardUtils
import ru.zenrenix.taxophone.utils.PriceFormatUtils
import ru.zenrenix.taxophone.utils.ResourceUtils
import ru.zenrenix.taxophone.view.activities.load.InitialActivity
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

import ru.tinkoff.decoro.MaskImpl
import ru.tinkoff.decoro.parser.PhoneNumberUnderscoreSlotsParser
import ru.tinkoff.decoro.slots.PredefinedSlots

/**
 * Birthdays are parsed from and written to this pattern in authData and in requests, while the
 * screen shows them in the locale's SHORT date format instead.
 */
private const val SERVER_DATE_PATTERN = "yyyy-MM-dd"

/**
 * The presenter registers itself as the DataLossDialog listener in handleDataLossDialog. The
 * context doubles as the activity: every dialog, activity start and result request is guarded by
 * an AppCompatActivity check and is silently skipped for any other Context.
 */
class AuthPresenter(private val context: Context) : IAuthPresenter,
        DataLossDialog.Listener {

    /**
     * All injected providers are lateinit and are filled by injectDependencies in init, so they
     * can be read only after construction has reached that call.
     */
    @Inject
    lateinit var authProvider: AuthProvider

    @Inject
    lateinit var clientInfoProvider: ClientInfoProvider

    @Inject
    lateinit var analyticsProvider: AnalyticsProvider

    @Inject
    lateinit var taxiCompanyProvider: TaxiCompanyProvider

    @Inject
    lateinit var localeProvider: LocaleProvider

    @Inject
    lateinit var vtmGroupProvider: VtmGroupProvider

    @Inject
    lateinit var loggingProvider: LoggingProvider

    /**
     * find returns the first run of four consecutive digits anywhere in the text, even inside a
     * longer number: "Code 123456" yields "1234", and "Code 12" yields no match.
     */
    private val smsCodeRegex: Regex by lazy { Regex("[0-9]{4}") }
    /**
     * Set only by attachView; any method that reaches the view before attachView throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var view: IAuthView

    /**
     * Holds every subscription this presenter makes. Once it has been disposed in onViewDestroy,
     * RxJava's CompositeDisposable disposes any later addition immediately.
     */
    private val compositeDisposable = CompositeDisposable()
    /**
     * Non-null while the one-second resend countdown runs; startCodeRequestCountdown checks it so
     * that only one countdown ticks at a time.
     */
    private var nextRequestDisposable: Disposable? = null

    /**
     * A new receiver is created and assigned on each registerSmsReceiver call;
     * unregisterSmsReceiver removes the most recent one.
     */
    private lateinit var smsReceiver: SmsBroadcastReceiver

    /**
     * Becomes true once onBackRequested runs, after which handleDataLossDialog returns false for
     * the rest of this presenter's life.
     */
    private var backPressed = false
    /**
     * Gate for onConfirmationCodeEntered: cleared when a code is taken, set again one second later
     * by startNextRequestTimer, so a second code arriving within that second is ignored.
     */
    private var codeRequestEnabled = true

    /**
     * The user's current form input. It is replaced by loadSavedAuthData and by resetAuthState and
     * is persisted as JSON through authProvider.saveAuthData.
     */
    private var authData = AuthData()
    /**
     * Snapshot of the server-side profile used by authData.isChanged to enable the update button.
     * It stays null until fillProfileData runs and holds empty strings after resetAuthState.
     */
    private var profileData: ProfileData? = null

    /**
     * Random per presenter instance and begins with a slash. The same name is used for the crop
     * output file in the external cache, the DCIM copy and the MediaStore display name.
     */
    private val photoFileName = "/${UUID.randomUUID()}.jpg"
    /**
     * Created once on first use, so the close listener set in showTooFrequentError is attached to
     * this single instance and reused for every later display.
     */
    private val frequentErrorDialog by lazy { TooFrequentErrorDialog() }

    /**
     * Injection must come first, because loadSavedAuthData reads authProvider, which is lateinit
     * until injection fills it.
     */
    init {
        injectDependencies()
        loadSavedAuthData()
    }

    fun injectDependencies() = TaxophoneApplication.instance().appComponent().presenterComponent().inject(this)

    override fun attachView(view: IAuthView) {
        this.view = view
    }

    /**
     * A request to show progress is ignored once the user is logged in or when no request is
     * pending, so progress appears only while a sign-in request is in flight. A request to hide
     * progress is always applied.
     */
    override fun setProgressVisible(visible: Boolean) {
        if (visible) {
            if (authProvider.isLoggedIn() || !authProvider.hasPendingRequest()) {
                return
            }
            view.showProgress(true, AuthView.ProgressBarMode.CLIENT_INFO)
        } else {
            view.showProgress(false, AuthView.ProgressBarMode.NONE)
        }
    }

    override fun getAnalytics(): AnalyticsProvider {
        return analyticsProvider
    }

    /**
     * Each call adds a new subscription to the view's code stream, so repeated refreshes deliver
     * each entered code to applyConfirmationCode once per subscription.
     */
    override fun onDataRefresh() {
        loadClientData()
        observeCodeInput()
    }

    fun setDisplayState(state: AuthView.DisplayState) {
        view.displayState = state
    }

    /**
     * The first condition reduces to hasConfirmedMailLink() regardless of login state. The order
     * is therefore: a confirmed mail link shows the confirmed state, otherwise a logged-in user
     * sees the profile, otherwise the input form is shown, because the last check is true whenever
     * it is reached.
     */
    override fun bindTopBar(topBarView: TopBarView, topBarActions: TopBarActions?) {
        setupTopBar(topBarView, topBarActions)

        if (authProvider.isLoggedIn() && authProvider.hasConfirmedMailLink()
                || !authProvider.isLoggedIn() && authProvider.hasConfirmedMailLink()) {
            showMailConfirmedState()
        } else if (authProvider.isLoggedIn()) {
            showProfileState()
        } else if (!authProvider.hasConfirmedMailLink()) {
            showInputInfoState()
        }
    }

    /**
     * Android throws IllegalArgumentException for a receiver that is not currently registered, for
     * example when this is called twice; the catch makes that a no-op.
     */
    override fun unregisterSmsReceiver() {
        try {
            context.unregisterReceiver(smsReceiver)
        } catch (e: IllegalArgumentException) {
            // Ignore if receiver is not registered
        }
    }

    /**
     * Disposing the composite also stops the resend countdown and any in-flight code, registration
     * or client-info request, so their callbacks no longer reach the view.
     */
    override fun onViewDestroy() {
        if (!compositeDisposable.isDisposed) {
            compositeDisposable.dispose()
        }
        Glide.get(context).clearMemory()
        view.hideKeyboard()
    }

    /**
     * Only a sign-in request from a user who is not logged in is cancelled; profile-mode work
     * continues after the screen stops.
     */
    override fun onAuthStop() {
        if (!authProvider.isLoggedIn() && authProvider.hasPendingRequest()) {
            authProvider.cancelPendingRequest()
        }
    }

    /**
     * The flag is set before delegating to the activity's back handling, so a handleDataLossDialog
     * call made during or after that returns false.
     */
    override fun onBackRequested() {
        if (context is AppCompatActivity) {
            backPressed = true
            context.onBackPressed()
        }
    }

    /**
     * Takes the first four-digit run from the trimmed SMS text, for example "Your code 5821."
     * gives "5821", and passes it through the same one-second gate as manual entry.
     */
    override fun onSmsCodeReceived(message: String) {
        if (!message.isEmpty()) {
            val matchResult = smsCodeRegex.find(message.trim())
            if (matchResult != null) {
                val code = matchResult.value.trim()
                if (code.isNotEmpty()) {
                    onConfirmationCodeEntered(code)
                }
            }
        }
    }

    override fun onKeyboardVisibility(visible: Boolean) {
    }

    /**
     * Profile mode is defined purely by the login state.
     */
    override fun isProfileMode(): Boolean {
        return authProvider.isLoggedIn()
    }

    /**
     * The bitmap is first stored in the shared gallery to obtain a content Uri that a crop app can
     * open; if saving fails, saveBitmapToGallery returns null and nothing further happens.
     */
    override fun onBitmapSelected(bitmap: Bitmap?) {
        if (bitmap != null) {
            val imageUri = saveBitmapToGallery(bitmap)
            if (imageUri != null) {
                cropImage(imageUri)
            }
        }
    }

    /**
     * Decodes the image at 640 by 640 with a center crop, skipping both Glide caches so each load
     * reads the current file contents. On success it stores the bitmap as profile.jpg, shows it,
     * and deletes the source image from the gallery by its path. An empty or missing path skips
     * the load entirely.
     */
    override fun loadImageFromUri(imageUri: Uri) {
        if (imageUri.path?.isNotEmpty() == true) {
            Glide.with(context)
                .asBitmap()
                .load(imageUri)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .override(
                    640,
                    640
                )
                .centerCrop()
                .into(object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap,
                                          transition: Transition<in Bitmap>?) {
                        saveProfilePhoto(resource)
                        view.setUserPhoto(resource, createPhotoClickAction())

                        if (imageUri.path?.isNotEmpty() == true) {
                            val file = File(imageUri.path!!)
                            deleteImageFromGallery(file, context)
                        }
                    }

                    override fun onLoadCleared(drawable: Drawable?) {}
                })
        }
    }

    override fun isAuthorized(): Boolean {
        return authProvider.isAuthorized()
    }

    /**
     * Cancels any running countdown before switching to CHECK_CODE. The resend button is enabled
     * only when isNextRequestAllowed reports a delay that is present and at most zero. The icon's
     * !! requires the drawable resource to resolve.
     */
    fun showCodeInputState() {
        cancelNextRequestTimer()
        setDisplayState(AuthView.DisplayState.CHECK_CODE)
        view.setupNextRequestButton(R.string.auth_view_code_next_request_button, isNextRequestAllowed(),
                createResendCodeAction())
        val icon = ResourceUtils.getDrawable(R.drawable.ic_code_complete)
        view.setupCodeInput(createCodeInputListener(), icon!!)

        view.setCodeSendMessage(getCodeSendMessage())
        view.hideKeyboard()
        view.refreshLayout()
        val title = context.getString(R.string.activity_auth_title_before)
        view.setTopBarTitle(title)
        view.setCodeInputButtonsState(true)
    }

    /**
     * Closes the screen when a profile update is still possible, which is the case when the user
     * is not logged in or the provider allows profile editing.
     */
    override fun onPhotoProgressStop() {
        if (isProfileUpdateAvailable()) {
            view.closeView()
        }
    }

    /**
     * Sends the generic crop action asking for a square 640 by 640 JPEG written to getOutputUri
     * rather than returned inline, and the result arrives at the activity under request code 847.
     * When no app handles the action, the uncropped image is loaded directly and a toast explains
     * that no editor exists.
     */
    override fun cropImage(imageUri: Uri) {
        if (context !is AppCompatActivity) return

        val packageManager = context.packageManager
        val cropIntent = Intent("com.android.camera.action.CROP")
        cropIntent.setDataAndType(imageUri, "image/*")
        cropIntent.putExtra("crop", "true")
        cropIntent.putExtra("aspectX", 1)
        cropIntent.putExtra("aspectY", 1)
        cropIntent.putExtra("outputX", 640)
        cropIntent.putExtra("outputY", 640)
        cropIntent.putExtra("scale", true)
        cropIntent.putExtra("return-data", false)
        cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString())
        cropIntent.putExtra("noFaceDetection", false)
        cropIntent.putExtra("output", getOutputUri())

        if (cropIntent.resolveActivity(packageManager) != null) {
            context.startActivityForResult(cropIntent, 847)
        } else {
            loadImageFromUri(imageUri)
            Toast.makeText(context, R.string.user_photo_edit_no_app_exists, Toast.LENGTH_SHORT)
                    .show()
        }
    }

    /**
     * Non-cancelable, so the user cannot dismiss it with back or by tapping outside; it closes
     * only through its own controls.
     */
    override fun showUnauthorizedDialog() {
        if (context is AppCompatActivity) {
            val dialog: DialogFragment = UnauthorizedAccessDialog()
            dialog.setCancelable(false)
            dialog.show(context.supportFragmentManager, "UNAUTHORIZED_ACCESS_DIALOG_TAG")
        }
    }

    /**
     * Returns a file Uri in the external cache. Because photoFileName is fixed per instance, every
     * call points at the same file.
     */
    override fun getOutputUri(): Uri {
        return Uri.fromFile(createPhotoFile())
    }

    /**
     * Returns true only when the data-loss dialog was shown. For a guest, it shows when the form
     * holds input judged against the normalized phone prefix; for a logged-in user, it shows when
     * authData differs from profileData. Being outside an activity or having already pressed back
     * suppresses it.
     */
    override fun handleDataLossDialog(): Boolean {
        // A missing prefix or a failed normalization both become an empty string, so hasInput
        // always receives a non-null prefix.
        val phonePrefix = authProvider.normalizePhoneNumber(authProvider.phonePrefix ?: "") ?: ""

        if (context !is AppCompatActivity || backPressed) {
            return false
        }

        val shouldShowDialog = !authProvider.isLoggedIn() && authData.hasInput(phonePrefix)
                || authProvider.isLoggedIn() && authData.isChanged(profileData)

        if (!shouldShowDialog) {
            return false
        }

        val dialog = DataLossDialog()
        dialog.setListener(this)
        dialog.show(context.supportFragmentManager, "DATA_LOSS_DIALOG_TAG")
        return true
    }

    /**
     * Cancels the countdown and rebuilds the guest form from authData. The phone keyboard action
     * becomes Done when SMS-only auth or optional mail is configured, otherwise Next. The mask's
     * !! requires a configured phone mask template. The start button's enabled state is taken from
     * isFormValid, and an analytics event is logged each time the form opens.
     */
    override fun showInputInfoState() {
        cancelNextRequestTimer()
        setDisplayState(AuthView.DisplayState.INPUT_INFO)
        view.setupNameInput(authData.name, createNameInputListener())

        val formattedNumber = authData.phone
        val imeAction = if (authProvider.isSmsAuthOnly()
                || authProvider.isMailOptional()) EditorInfo.IME_ACTION_DONE else EditorInfo.IME_ACTION_NEXT
        val mask = authProvider.phoneMaskTemplate()!!

        view.setupPhoneInput(formattedNumber, imeAction, mask, createPhoneNumberListener(),
                authProvider.phonePrefix)

        val mailHintVisible = authProvider.isMailConfirmationEnabled()
        view.setupMailInput(authData.mail, mailHintVisible, createMailInputListener())

        view.setupAgreementCheckbox(createCheckboxListener())

        val actionText = R.string.activity_auth_title_no_sms
        view.setupStartAuthButton(actionText, createStartAuthAction())

        val isFormValid = isFormValid()
        view.setStartAuthButtonState(isFormValid)

        view.refreshLayout()
        val title = context.getString(R.string.activity_auth_title_before)
        view.setTopBarTitle(title)

        val analyticsBundle = Bundle()
        analyticsProvider.logEvent("on_auth_form_open", analyticsBundle)
    }

    /**
     * Starts the SMS User Consent flow with a null sender, meaning no sender filter, then
     * registers the receiver that will be handed the consent intent.
     */
    override fun requestSmsConsent() {
        val client = SmsRetriever.getClient(context)
        client.startSmsUserConsent(null)
        registerSmsReceiver()
    }

    /**
     * Drops all local input, blanks the profile snapshot and clears the stored mail confirmation
     * and saved JSON, so a later presenter's loadSavedAuthData finds nothing to restore.
     */
    override fun resetAuthState() {
        authData = AuthData()

        profileData = ProfileData("", "", "", "")

        authProvider.resetMailConfirmation()
        authProvider.removeSavedAuthData()
        view.hideKeyboard()
    }

    /**
     * Inflates a bottom sheet with gallery, camera and close options; each option dismisses the
     * sheet after acting.
     */
    private fun showPhotoSourceDialog() {
        if (context is AppCompatActivity) {
            val bottomSheetDialog = BottomSheetDialog(context)
            val sheetView = context.layoutInflater.inflate(R.layout.select_image_layout, null)
            bottomSheetDialog.setContentView(sheetView)
            val selectImageFrom: TextView = sheetView.findViewById(R.id.select_image_from)
            val takePhoto: TextView = sheetView.findViewById(R.id.take_photo)
            val closeSelectImage: TextView = sheetView.findViewById(R.id.close_select_image)
            selectImageFrom.setOnClickListener {
                openGalleryPicker()
                bottomSheetDialog.dismiss()
            }
            takePhoto.setOnClickListener {
                openCamera()
                bottomSheetDialog.dismiss()
            }
            closeSelectImage.setOnClickListener {
                bottomSheetDialog.dismiss()
            }
            bottomSheetDialog.show()
        }
    }

    /**
     * The returned click action is attached to the user photo or its placeholder and opens the
     * photo source sheet.
     */
    private fun createPhotoClickAction(): Function0<Unit> {
        return {
            if (context is AppCompatActivity) {
                showPhotoSourceDialog()
            }
        }
    }

    /**
     * Does nothing unless READ_EXTERNAL_STORAGE is already granted, because no permission request
     * is made here. The picker targets the internal images collection and its result returns under
     * request code 845, or a toast appears when no app can pick.
     */
    fun openGalleryPicker() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            if (context is AppCompatActivity) {
                val packageManager = context.packageManager
                val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI)
                intent.type = "image/*"
                if (intent.resolveActivity(packageManager) != null) {
                    context.startActivityForResult(
                            Intent.createChooser(intent,
                                    context.getString(R.string.user_photo_select_dialog_positive)), 845)
                } else {
                    Toast.makeText(context, R.string.user_photo_select_no_app_exists,
                            Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * No EXTRA_OUTPUT is supplied, so under the ACTION_IMAGE_CAPTURE contract the result comes
     * back under request code 846 with a small bitmap in its extras.
     */
    fun openCamera() {
        if (context is AppCompatActivity) {
            val packageManager = context.packageManager
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            if (intent.resolveActivity(packageManager) != null) {
                context.startActivityForResult(intent, 846)
            } else {
                Toast.makeText(context, R.string.user_take_photo_no_app_exists,
                        Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Registers an existing file with the legacy MediaStore.insertImage call and parses the
     * content Uri string it returns.
     */
    private fun insertImageToMediaStore(file: File): Uri {
        return Uri.parse(
                MediaStore.Images.Media.insertImage(context.contentResolver, file.absolutePath,
                        null, null))
    }

    /**
     * File(parent, child) joins the cache directory and the slash-prefixed name into one path
     * inside the external cache.
     */
    private fun createPhotoFile(): File {
        val storageDir = context.externalCacheDir
        return File(storageDir, photoFileName)
    }

    /**
     * On Android Q and above, a DCIM MediaStore entry is created and the JPEG is written through
     * its output stream. Below Q, the JPEG is written into the public DCIM directory and then
     * registered via insertImageToMediaStore. Both paths use quality 100, and any exception is
     * logged and yields null.
     */
    private fun saveBitmapToGallery(bitmap: Bitmap): Uri? {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val resolver = context.contentResolver
                val contentValues = ContentValues()
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, photoFileName)
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpg")
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM)

                val imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        contentValues)
                val fos: OutputStream? = resolver.openOutputStream(imageUri!!)
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                fos?.close()

                imageUri
            } else {
                val imagesDir =
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString()
                val image = File(imagesDir, photoFileName)
                val fos = FileOutputStream(image)
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                fos.close()
                insertImageToMediaStore(image)
            }
        } catch (e: Exception) {
            loggingProvider.logError(e)
            null
        }
    }

    /**
     * Chooses the images collection with the file name on Q and above, or the generic external
     * files collection with the absolute path below Q. The result reports whether the file is
     * absent on disk afterwards, not how many rows the resolver removed.
     */
    fun deleteImageFromGallery(file: File, context: Context): Boolean {
        val mediaContentUri: Uri?
        val selection: String
        val selectionArgs: Array<String>

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mediaContentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            selection = ""
            selectionArgs = arrayOf(file.name)
        } else {
            mediaContentUri = MediaStore.Files.getContentUri("external")
            selection = ""
            selectionArgs = arrayOf(file.absolutePath)
        }

        context.contentResolver.delete(mediaContentUri!!, selection, selectionArgs)
        return !file.exists()
    }

    /**
     * Replaces context.filesDir/profile.jpg with the bitmap at JPEG quality 100. Errors are logged
     * instead of thrown, and the finally block closes the stream even when compression fails.
     */
    private fun saveProfilePhoto(bitmap: Bitmap) {
        var out: FileOutputStream? = null
        try {
            val imageFile = File(context.filesDir, "profile.jpg")
            if (imageFile.exists()) {
                imageFile.delete()
            }
            out = FileOutputStream(imageFile)
            imageFile.createNewFile()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
        } catch (e: Exception) {
            loggingProvider.logError(e)
        } finally {
            out?.close()
        }
    }

    /**
     * Used only by clearUserProfile, after which loadProfilePhoto falls back to the placeholder.
     */
    private fun deleteProfilePhoto() {
        val imageFile = File(context.filesDir, "profile.jpg")
        if (imageFile.exists()) {
            imageFile.delete()
        }
    }

    /**
     * Shows the stored profile.jpg at 640 by 640 with caches skipped, or a tinted placeholder icon
     * when the file is absent; both carry the click action that opens the photo source sheet.
     */
    private fun loadProfilePhoto() {
        val imageFile = File(context.filesDir, "profile.jpg")
        if (imageFile.exists()) {
            Glide.with(context)
                .asBitmap()
                .load(imageFile)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .override(
                    640,
                    640
                )
                .centerCrop()
                .into(object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap,
                                          transition: Transition<in Bitmap>?) {
                        view.setUserPhoto(resource, createPhotoClickAction())
                    }

                    override fun onLoadCleared(drawable: Drawable?) {}
                })
        } else {
            val icon = ResourceUtils.getTintedDrawable(
                    R.drawable.ic_user_profile,
                    R.color.auth_view_user_profile_icon_color)
            view.setUserPhotoPlaceholder(icon, createPhotoClickAction())
        }
    }

    /**
     * Runs only when authData is empty, so restored or edited input is never overwritten by server
     * values. Because profileData is then filled from the same sources, the two start out holding
     * identical values.
     */
    private fun fillAuthDataFromProfile() {
        if (authData.isEmpty()) {
            authData.name = authProvider.userName
            authData.phone = authProvider.phoneNumber
            authData.mail = clientInfoProvider.mail ?: ""
            authData.birthday = clientInfoProvider.clientInfo?.birthday ?: ""

            fillProfileData()
        }
    }

    /**
     * Missing mail or birthday become empty strings, so the snapshot's fields are never null.
     */
    private fun fillProfileData() {
        profileData = ProfileData(
                authProvider.userName,
                authProvider.phoneNumber,
                clientInfoProvider.mail ?: "",
                clientInfoProvider.clientInfo?.birthday ?: ""
        )
    }

    /**
     * Guests can always update; logged-in users only when the provider allows profile editing.
     */
    private fun isProfileUpdateAvailable(): Boolean {
        return !authProvider.isLoggedIn() || authProvider.canEditProfile()
    }

    /**
     * The logged-in top bar gets an action listener that offers to clear the profile; the guest
     * bar has no listener.
     */
    private fun setupTopBar(topBarView: TopBarView, topBarActions: TopBarActions?) {
        if (authProvider.isLoggedIn()) {
            view.setupProfileTopBar(topBarView, R.string.activity_auth_title_after, topBarActions,
                    createTopBarActionListener())
        } else {
            view.setupAuthTopBar(topBarView, R.string.activity_auth_title_before, topBarActions)
        }
    }

    /**
     * For a logged-in user, the client info is fetched on the io scheduler and handled on the main
     * thread. For a guest, showAuthData(null) returns immediately, so nothing is drawn here.
     */
    private fun loadClientData() {
        if (authProvider.isLoggedIn()) {
            view.showProgress(true, AuthView.ProgressBarMode.CLIENT_INFO)

            val disposable = clientInfoProvider.loadClientInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { clientInfo -> showAuthData(clientInfo) },
                        { throwable -> handleClientInfoError(throwable) }
                )

            compositeDisposable.add(disposable)
        } else {
            showAuthData(null)
        }
    }

    /**
     * Returns early on a null or empty list, in which case the progress indicator is not hidden
     * here. Otherwise it fills the profile fields from authData, shows the birthday from the
     * server value, enables the update button only when authData differs from profileData, and
     * shows the balance.
     */
    private fun showAuthData(clientInfoList: List<ClientInfo>?) {
        if (clientInfoList == null || clientInfoList.isEmpty()) {
            return
        }

        view.showProgress(false)
        fillAuthDataFromProfile()

        view.setupProfileName(authData.name, createNameInputListener())

        val formattedNumber = authData.phone
        val imeAction = if (authProvider.isSmsAuthOnly()) EditorInfo.IME_ACTION_DONE else EditorInfo.IME_ACTION_NEXT
        val mask = authProvider.phoneMaskTemplate()!!
        view.setupProfilePhone(formattedNumber, imeAction, mask, createPhoneNumberListener())

        val mailToDisplay = authData.mail
        val mailHintVisible = authData.hasInput(authProvider.phonePrefix)
        view.setupProfileMail(mailToDisplay, mailHintVisible, createMailInputListener())

        val birthday = formatDate(birthdayDate)
        view.setupBirthday(birthday, createBirthdayPickerAction())

        val actionText = R.string.special_transport_set_new_time_btn
        val isEnabled = authData.isChanged(profileData)
        view.setupUpdateProfileButton(actionText, isEnabled, createUpdateProfileAction())

        // The !! requires clientInfo and its balance to be present. Values above -1.0 are shown,
        // so 0.0 displays as a formatted zero while -1.0 hides the balance.
        val balance = clientInfoProvider.clientInfo?.balance!!
        if (balance > -1.0) {
            val balanceString = formatPrice(balance)
            view.setBalance(balanceString)
        } else {
            view.setBalance(null)
        }
    }

    /**
     * PriceFormatUtils picks a format string for the given amount, which is then applied with the
     * current locale's separators.
     */
    private fun formatPrice(price: Double): String {
        return String.format(
                localeProvider.currentLocale(),
                PriceFormatUtils.getFormat(price),
                price
        )
    }

    /**
     * Hides progress and logs the failure; the fields keep whatever they showed before the
     * request.
     */
    private fun handleClientInfoError(throwable: Throwable) {
        view.showProgress(false)
        loggingProvider.logError(throwable)
        Toast.makeText(context, R.string.dialog_about_unable_to_cancel_order_title,
                Toast.LENGTH_SHORT).show()
    }

    /**
     * Codes emitted by the view are handled on the main thread; only four-character codes go any
     * further.
     */
    private fun observeCodeInput() {
        val disposable = view.observeCode()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                    { code -> applyConfirmationCode(code) },
                    { error -> handleCodeInputError(error) }
            )

        compositeDisposable.add(disposable)
    }

    private fun handleCodeInputError(throwable: Throwable) {
        loggingProvider.logError(throwable)
        Toast.makeText(context, R.string.dialog_about_unable_to_cancel_order_title,
                Toast.LENGTH_SHORT).show()
    }

    /**
     * A positive delay disables the resend button and starts the per-second countdown. A null or
     * non-positive delay clears the countdown text and enables the button.
     */
    private fun updateNextRequestTimer() {
        val nextRequestTime = authProvider.nextRequestDelay()
        if (nextRequestTime != null && nextRequestTime > 0) {
            view.setNextRequestProgressState(false)
            startCodeRequestCountdown()
        } else {
            view.setTimeToNextRequest(null)
            view.setNextRequestProgressState(true)
        }
    }

    /**
     * Ticks every 1000 ms. onBackpressureDrop discards ticks that the main thread has not consumed
     * yet, and the null check keeps a second countdown from starting while one runs.
     */
    private fun startCodeRequestCountdown() {
        if (nextRequestDisposable == null) {
            val disposable = Flowable.interval(
                    1000L,
                    TimeUnit.MILLISECONDS
            )
                .onBackpressureDrop()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { updateNextRequestText() },
                        loggingProvider::logError
                )

            nextRequestDisposable = disposable
            compositeDisposable.add(disposable)
        }
    }

    /**
     * An empty string from timeToNextRequest marks the end of the wait: the text is cleared, the
     * button is enabled and the countdown is stopped. Any other value is inserted into the
     * countdown message.
     */
    private fun updateNextRequestText() {
        val nextRequestTime = authProvider.timeToNextRequest()
        if (nextRequestTime == "") {
            view.setTimeToNextRequest(null)
            view.setNextRequestProgressState(true)
            cancelNextRequestTimer()
        } else {
            val text = context.getString(R.string.auth_view_next_code_request, nextRequestTime)
            view.setTimeToNextRequest(text)
        }
    }

    /**
     * Nothing happens when no countdown exists or it is already disposed; otherwise it is stopped
     * and the resend button is enabled again.
     */
    private fun cancelNextRequestTimer() {
        nextRequestDisposable?.let {
            if (!it.isDisposed) {
                it.dispose()
                nextRequestDisposable = null
                view.setTimeToNextRequest(null)
                view.setNextRequestProgressState(true)
            }
        }
    }

    /**
     * Returns null when there is no phone to show, so the header message is only built around a
     * formatted number.
     */
    private fun getCodeSendMessage(): String? {
        val formattedPhone = getFormattedPhone()
        return if (formattedPhone != null && formattedPhone.length > 0) {
            val messageFormat = context.getString(R.string.auth_view_code_input_header)
            String.format(messageFormat, formattedPhone)
        } else {
            null
        }
    }

    /**
     * Formats authData.phone through the configured mask after swapping PhoneNumbersHelper's slot
     * target character for its replacement, or through a single-slot mask when no template exists.
     * A terminated mask stops accepting characters at its last slot. Returns null for an empty
     * phone.
     */
    private fun getFormattedPhone(): String? {
        return if (authData.phone.isNotEmpty()) {
            val maskString = authProvider.phoneMaskTemplate()
            val mask = if (maskString == null) PredefinedSlots.SINGLE_SLOT else PhoneNumberUnderscoreSlotsParser()
                .parseSlots(
                    maskString.replace(
                        PhoneNumbersHelper.PHONE_MASK_SLOT_TARGET.toString(),
                        PhoneNumbersHelper.PHONE_MASK_SLOT_REPLACEMENT.toString(), false
                    )
                )
            val formatter = MaskImpl.createTerminated(mask)
            formatter.insertFront(authData.phone)
            formatter.toString()
        } else null
    }

    /**
     * Prefers the locally edited birthday, then the server value, and finally an empty string.
     */
    private fun getBirthdayString(): String {
        return if (authData.birthday.isNotEmpty()) authData.birthday
        else clientInfoProvider.clientInfo?.birthday ?: ""
    }

    /**
     * Parses authData.birthday in the server pattern, for example "1990-05-17" gives 17 May 1990.
     * An empty, unparseable or null-parsing value falls back to the current date, which becomes
     * the date picker's starting point.
     */
    private val birthdayCalendar: Calendar
        get() {
            if (authData.birthday.isNotEmpty()) {
                val dateFormat: DateFormat =
                    SimpleDateFormat(SERVER_DATE_PATTERN, localeProvider.currentLocale())
                try {
                    val date = dateFormat.parse(authData.birthday)
                    if (date != null) {
                        val calendar = Calendar.getInstance()
                        calendar.time = date
                        return calendar
                    }
                } catch (e: Exception) {
                    loggingProvider.logError(e)
                }
            }
            return Calendar.getInstance()
        }

    /**
     * Reads only the server-side birthday; it is null when that value is missing or fails to
     * parse.
     */
    private val birthdayDate: Calendar?
        get() {
            val profile = clientInfoProvider.clientInfo
            return if (profile?.birthday != null) parseDate(profile.birthday!!) else null
        }

    /**
     * Same parsing as birthdayCalendar, but it returns null instead of today's date on failure and
     * logs the exception.
     */
    private fun parseDate(dateString: String): Calendar? {
        try {
            val dateFormat: DateFormat =
                SimpleDateFormat(SERVER_DATE_PATTERN, localeProvider.currentLocale())
            val date = dateFormat.parse(dateString)
            if (date != null) {
                val calendar = Calendar.getInstance()
                calendar.time = date
                return calendar
            }
        } catch (e: Exception) {
            loggingProvider.logError(e)
        }
        return null
    }

    /**
     * Display format only: DateFormat.SHORT in the current locale, for example 5/17/90 in en_US. A
     * null date gives an empty string.
     */
    private fun formatDate(date: Calendar?): String {
        return if (date != null) {
            val dateFormat: DateFormat =
                DateFormat.getDateInstance(DateFormat.SHORT, localeProvider.currentLocale())
            dateFormat.format(date.time)
        } else ""
    }

    /**
     * Writes the server pattern, for example 17 May 1990 becomes "1990-05-17".
     */
    private fun formatBirthday(date: Calendar): String {
        val dateFormat: DateFormat =
            SimpleDateFormat(SERVER_DATE_PATTERN, localeProvider.currentLocale())
        return dateFormat.format(date.time)
    }

    /**
     * A null delay counts as not allowed here, whereas updateNextRequestTimer treats null as
     * allowed; for example, a delay of 0 gives true and a delay of 30 gives false.
     */
    private fun isNextRequestAllowed(): Boolean {
        val nextRequestTime = authProvider.nextRequestDelay()
        return nextRequestTime != null && nextRequestTime <= 0
    }

    /**
     * Falls back to the provider's stored number when no phone has been entered.
     */
    private fun getPhoneForRequest(): String {
        return if (authData.phone.isNotEmpty()) {
            authData.phone
        } else authProvider.phoneNumber
    }

    private fun getMailForDisplay(): String {
        return if (authData.mail.isNotEmpty()) {
            authData.mail
        } else clientInfoProvider.mail ?: ""
    }

    /**
     * A logged-in user sends the typed mail, while a guest sends the mail recorded as confirmed in
     * authData.
     */
    private fun getMailForRequest(): String {
        return if (authProvider.isLoggedIn()) {
            authData.mail
        } else {
            authData.confirmedMail
        }
    }

    private fun getNameForDisplay(): String {
        return if (authData.name.isNotEmpty()) {
            authData.name
        } else {
            authProvider.userName
        }
    }

    /**
     * Reformats the birthday through birthdayCalendar, so a non-empty but unparseable value is
     * sent as the current date. An empty birthday sends null.
     */
    private fun getBirthdayForRequest(): String? {
        return if (authData.birthday.isNotEmpty()) {
            SimpleDateFormat(SERVER_DATE_PATTERN, localeProvider.currentLocale()).format(birthdayCalendar.time)
        } else null
    }

    /**
     * Requires a non-empty name, a phone the provider accepts, a valid mail if one is typed, and
     * an accepted agreement. An empty mail passes only when mail is optional or auth is SMS-only.
     * The same rules apply in profile mode, including the agreement flag.
     */
    private fun isFormValid(): Boolean {
        val nameFilled = authData.name.isNotEmpty()
        val phoneValid = authProvider.isPhoneValid(authData.phone)
        val mailValid = if (authData.mail.isNotEmpty()) authProvider.isMailValid(authData.mail)
        else authProvider.isMailOptional() || authProvider.isSmsAuthOnly()
        return nameFilled && phoneValid && mailValid && authData.isAgreementAccepted
    }

    /**
     * On success, analytics and the provider are told about the login, the SMS and completion
     * events are logged, local state is wiped and the app restarts at InitialActivity. A false
     * result only shows a toast.
     */
    private fun handleRegistrationResult(success: Boolean) {
        if (success) {
            analyticsProvider.onLogin()
            authProvider.onAuthCompleted()
            view.showProgress(false)
            notifySmsReceived()
            notifyAuthComplete()
            resetAuthState()
            finishToInitialActivity()
        } else {
            Toast.makeText(context, R.string.firebase_auth_error, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Resets the VTM group state, starts InitialActivity and finishes the current activity;
     * outside an activity nothing happens.
     */
    private fun finishToInitialActivity() {
        if (context is AppCompatActivity) {
            vtmGroupProvider.reset()
            InitialActivity.start(context)
            context.finish()
        }
    }

    /**
     * The referral code comes from an active referral link first, then from a non-empty stored
     * code, and otherwise is the literal text "null". first_launch is sent as the text "true" or
     * "false", and pending analytics events are flushed afterwards.
     */
    private fun notifyAuthComplete() {
        val referral = authProvider.referralLink()
        val bundle = Bundle()

        val referralCode = if (referral != null && referral.isActive()) {
            referral.code()
        } else if (authProvider.referralCode()?.isNotEmpty() == true) {
            authProvider.referralCode()
        } else {
            "null"
        }

        bundle.putString("referral_code", referralCode)
        bundle.putString("first_launch", if (authProvider.isFirstLaunch()) "true" else "false")

        analyticsProvider.logEvent("on_auth_complete", bundle)
        analyticsProvider.sendPendingEvents()
    }

    private fun notifySmsReceived() {
        val bundle = Bundle()
        analyticsProvider.logEvent("on_auth_sms_receive", bundle)
    }

    /**
     * Clears the phone and redraws the current mode so the cleared field is shown.
     */
    private fun resetPhoneInput() {
        authData.phone = ""

        if (authProvider.isLoggedIn()) {
            showProfileState()
        } else {
            showInputInfoState()
        }
    }

    /**
     * Re-opens the code gate 1000 ms later; this is the only place codeRequestEnabled becomes true
     * again.
     */
    private fun startNextRequestTimer() {
        val disposable = Completable.timer(
                1000L,
                TimeUnit.MILLISECONDS
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                    Action { codeRequestEnabled = true },
                    loggingProvider::logError
            )

        compositeDisposable.add(disposable)
    }

    /**
     * Only codes of exactly four characters are accepted, and trimming happens after the length
     * check: "  12" passes here but becomes "12", which submitConfirmationCode then rejects with a
     * toast.
     */
    private fun applyConfirmationCode(code: String) {
        if (code.length == 4) {
            authData.code = code.trim()
            submitConfirmationCode()
        }
    }

    /**
     * The consent intent delivered by Play services is launched for a result under request code
     * 848, and the SMS text comes back through the activity; the timeout callback is ignored.
     */
    private fun registerSmsReceiver() {
        smsReceiver = SmsBroadcastReceiver()
        smsReceiver.setListener(object : SmsBroadcastReceiver.Listener {
            override fun onSmsReceived(intent: Intent?) {
                if (context is AppCompatActivity) {
                    if (intent != null) {
                        context.startActivityForResult(intent, 848)
                    }
                }
            }

            override fun onTimeout() {}
        })

        // The filter matches only SmsRetriever's retrieved-message broadcast.
        val filter = IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION)
        // Only Google Play services may deliver the consent intent
        context.registerReceiver(smsReceiver, filter, SmsRetriever.SEND_PERMISSION, null)
    }

    /**
     * The mail is marked unconfirmed and authData is persisted before the link is sent, so a later
     * presenter can restore the input through loadSavedAuthData. Success moves to the mail-check
     * state; failure shows a toast and re-enables the start button.
     */
    private fun sendMailVerification() {
        if (authData.mail.isNotEmpty()) {
            authData.isMailConfirmed = false
            authProvider.saveAuthData(authData.toJson())

            authProvider.firebaseAuth()
                .sendSignInLinkToEmail(authData.mail, createActionCodeSettings())
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        showMailCheckState()
                    } else {
                        Toast.makeText(context, R.string.firebase_send_mail_verification_error,
                                Toast.LENGTH_SHORT).show()
                        view.setStartAuthButtonState(true)
                    }
                }
        }
    }

    /**
     * The continue URL comes from the provider, and handleCodeInApp must be true for Firebase
     * email-link sign-in.
     */
    private fun createActionCodeSettings(): ActionCodeSettings {
        val builder = ActionCodeSettings.newBuilder()
        builder.setUrl(authProvider.mailConfirmationLink)
        builder.setHandleCodeInApp(true)
        return builder.build()
    }

    /**
     * The continue button starts disabled here and is enabled only in showMailConfirmedState.
     * Reaching this state also logs the mail-input analytics event.
     */
    fun showMailCheckState() {
        cancelNextRequestTimer()
        setDisplayState(AuthView.DisplayState.CHECK_MAIL)
        val message =
            String.format(context.getString(R.string.auth_view_mail_check_msg), authData.mail)
        view.setupContinueButton(R.string.activity_taxi_company_select_button, false,
                createContinueAction())
        view.setMessage(message)
        view.refreshLayout()
        val title = context.getString(R.string.activity_auth_title_before_check)
        view.setTopBarTitle(title)
        val analyticsBundle = Bundle()
        analyticsProvider.logEvent("on_auth_mail_input", analyticsBundle)
    }

    /**
     * Marks the mail confirmed and persists authData so the flag survives a restart, then enables
     * the continue button.
     */
    fun showMailConfirmedState() {
        cancelNextRequestTimer()
        setDisplayState(AuthView.DisplayState.MAIL_CONFIRMED)
        authData.isMailConfirmed = true
        authProvider.saveAuthData(authData.toJson())
        val message = context.getString(R.string.auth_view_mail_confirmed_msg)
        view.setupContinueButton(R.string.activity_taxi_company_select_button, true,
                createContinueAction())
        view.setMessage(message)
        view.refreshLayout()
        view.setMailConfirmedButtonState(true)
        val title = context.getString(R.string.activity_auth_title_before_check)
        view.setTopBarTitle(title)
    }

    /**
     * Rejects an invalid form with a toast and a too-frequent request with the dialog. Otherwise
     * the progress mode is chosen by state: a logged-in user outside CHECK_CODE gets
     * PROFILE_UPDATE, a guest outside CHECK_CODE gets START_AUTH, and any resend from CHECK_CODE
     * keeps CLIENT_INFO.
     */
    private fun requestConfirmationCode() {
        if (isFormValid()) {
            if (!authProvider.isRequestTooFrequent()) {
                var progressMode = AuthView.ProgressBarMode.CLIENT_INFO

                if (authProvider.isLoggedIn()) {
                    if (view.displayState != AuthView.DisplayState.CHECK_CODE) {
                        view.setProfileUpdateProgressState(true)
                        progressMode = AuthView.ProgressBarMode.PROFILE_UPDATE
                    }
                } else if (view.displayState != AuthView.DisplayState.CHECK_CODE) {
                    view.setStartAuthProgressState(true)
                    progressMode = AuthView.ProgressBarMode.START_AUTH
                }

                view.showProgress(true, progressMode)

                val disposable = authProvider.requestCode(authData.name,
                        authData.phone)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            { result -> handleAuthResult(result) },
                            { error -> handleAuthResultError(error) }
                    )

                compositeDisposable.add(disposable)
            } else {
                showTooFrequentError()
            }
        } else {
            Toast.makeText(context, R.string.auth_view_params_error, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * On success with a confirmed mail link pending, the link is consumed, saved data is merged
     * back in if authData is empty, and the store is rewritten with the current input before the
     * code screen opens.
     */
    private fun handleAuthResult(success: Boolean) {
        if (view.displayState != AuthView.DisplayState.CHECK_CODE) {
            view.setStartAuthProgressState(false)
        }

        if (success) {
            if (authProvider.hasConfirmedMailLink()) {
                authProvider.resetMailConfirmation()
                loadSavedAuthData()
                authProvider.removeSavedAuthData()
                authProvider.saveAuthData(authData.toJson())
            }
            showCodeInputState()
        } else {
            Toast.makeText(context, R.string.firebase_auth_error, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Hides whichever progress state matches the login mode, then maps the error to a dialog.
     */
    private fun handleAuthResultError(throwable: Throwable) {
        loggingProvider.logError(throwable)
        view.showProgress(false)

        if (authProvider.isLoggedIn()) {
            view.setProfileUpdateProgressState(false)
        } else {
            view.setStartAuthProgressState(false)
        }

        handleAuthError(throwable)
    }

    /**
     * Replaces authData only when it is empty and the stored JSON is non-empty, so restored input
     * never overwrites what the user has typed.
     */
    private fun loadSavedAuthData() {
        if (authData.isEmpty() && authProvider.loadAuthData() != null
                && authProvider.loadAuthData().length > 0) {
            authData = AuthData.fromJson(authProvider.loadAuthData())
        }
    }

    /**
     * Registers or updates without an SMS code. The progress mode is PROFILE_UPDATE for a
     * logged-in user, or MAIL_CONFIRMED or START_AUTH for a guest depending on whether mail
     * confirmation is enabled. The last register argument reports whether any mail was typed.
     */
    private fun startAuth() {
        if (isFormValid()) {
            val progressMode: AuthView.ProgressBarMode
            if (authProvider.isLoggedIn()) {
                view.setProfileUpdateProgressState(true)
                progressMode = AuthView.ProgressBarMode.PROFILE_UPDATE
            } else {
                view.setStartAuthButtonState(false)
                view.setStartAuthProgressState(true)
                progressMode = if (authProvider.isMailConfirmationEnabled()) AuthView.ProgressBarMode.MAIL_CONFIRMED else AuthView.ProgressBarMode.START_AUTH
            }

            view.showProgress(true, progressMode)
            if (view.displayState == AuthView.DisplayState.MAIL_CONFIRMED) {
                view.setMailConfirmedButtonState(false)
            }

            val disposable = authProvider.register(
                authData.phone, authData.name,
                getMailForRequest(), getBirthdayForRequest(), authData.mail.isNotEmpty()
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { result -> handleProfileUpdateResult(result) },
                        { error -> handleProfileUpdateError(error) }
                )

            compositeDisposable.add(disposable)
        } else {
            Toast.makeText(context, R.string.auth_view_params_error, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Handled like handleAuthResultError: progress is cleared for the current mode, then the error
     * is mapped to a dialog.
     */
    private fun handleProfileUpdateError(throwable: Throwable) {
        loggingProvider.logError(throwable)
        view.showProgress(false)
        if (authProvider.isLoggedIn()) {
            view.setProfileUpdateProgressState(false)
        } else {
            view.setStartAuthProgressState(false)
        }
        handleAuthError(throwable)
    }

    /**
     * Same success path as handleRegistrationResult, minus the SMS analytics event and the
     * progress hide.
     */
    private fun handleProfileUpdateResult(success: Boolean) {
        if (success) {
            analyticsProvider.onLogin()
            authProvider.onAuthCompleted()
            notifyAuthComplete()
            resetAuthState()
            finishToInitialActivity()
        } else {
            Toast.makeText(context, R.string.firebase_auth_error, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The not-allowed, not-registered and blacklist errors also clear the phone and redraw the
     * form; a too-frequent error only shows its dialog. Any other error shows the SMS send error
     * dialog.
     */
    private fun handleAuthError(throwable: Throwable) {
        if (throwable is TooFrequentRequestException) {
            showTooFrequentError()
        } else if (throwable is MobileAppNotAllowedException) {
            showMobileAppNotAllowedDialog()
            resetPhoneInput()
        } else if (throwable is ClientNotRegisteredException) {
            showClientNotRegisteredDialog()
            resetPhoneInput()
        } else if (throwable is BlackListException) {
            showBlackListDialog()
            resetPhoneInput()
        } else {
            showSmsSendErrorDialog()
        }
    }

    /**
     * Shared entry for SMS-delivered codes. Once a code is taken, the gate stays closed for one
     * second, so a duplicate message arriving in that window is ignored.
     */
    private fun onConfirmationCodeEntered(code: String) {
        if (code.length == 4) {
            if (codeRequestEnabled) {
                codeRequestEnabled = false
                view.setConfirmationCode(code)
                applyConfirmationCode(code)
                startNextRequestTimer()
            }
        }
    }

    /**
     * Confirms the code and, only if that succeeds, sends name, mail and the server-format
     * birthday as a client info update. The update's Boolean result decides success, and a failure
     * in either step goes to handleCodeError.
     */
    private fun submitConfirmationCode() {
        if (isFormValid() && authData.code.length == 4) {
            view.setCodeInputButtonsState(false)
            view.showProgress(true, AuthView.ProgressBarMode.CLIENT_INFO)

            val disposable =
                authProvider.confirmCode(
                    authData.phone,
                    authData.name, authData.code, getMailForRequest(),
                    authData.mail.isNotEmpty()
                )
                    .flatMap {
                        clientInfoProvider.updateClientInfo(authData.name,
                                authData.mail, authData.birthday, authData.mail.isNotEmpty())
                    }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            { result -> handleRegistrationResult(result) },
                            { error -> handleCodeError(error) }
                    )

            compositeDisposable.add(disposable)
        } else {
            Toast.makeText(context, R.string.auth_view_params_error, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Clears the entered code and re-enables input. Only when the error message equals the
     * localized activity_end_auth_error_102 text is the resend button re-enabled and the countdown
     * restarted.
     */
    private fun handleCodeError(throwable: Throwable) {
        loggingProvider.logError(throwable)
        view.setConfirmationCode(null)
        view.showProgress(false)
        view.setCodeInputButtonsState(true)

        if (throwable.message != null
                && throwable.message == context.getString(R.string.activity_end_auth_error_102)) {
            view.setNextRequestButtonState(true, isNextRequestAllowed())
            updateNextRequestTimer()
        }
    }

    private fun showBlackListDialog() {
        if (context is AppCompatActivity) {
            val dialog = BlackListDialog()
            dialog.setListener(
                BlackListCallback(
                    dialog,
                    this
                )
            )
            dialog.show(context.supportFragmentManager, "BLACK_LIST_DIALOG_TAG")
        }
    }

    /**
     * A nested rather than inner class, so it reaches the presenter's private context and
     * providers through the reference it is given.
     */
    class BlackListCallback(private val dialog: BlackListDialog, private val presenter: AuthPresenter) : BlackListDialog.Listener {
        override fun onDismissRequested() {
            dialog.dismiss()
        }

        /**
         * Copies the taxi company's support phone to the clipboard; nothing happens when none is
         * configured.
         */
        override fun onCopyRequested() {
            val phone = presenter.taxiCompanyProvider.supportPhone()
            if (phone != null) {
                ClipboardUtils.copy(presenter.context, phone)
            }
        }
    }

    /**
     * The close listener is attached only once to the shared dialog, and on close it re-enables
     * the start button.
     */
    private fun showTooFrequentError() {
        if (context is AppCompatActivity) {
            if (frequentErrorDialog.closeListener() == null) {
                frequentErrorDialog.setCloseListener {
                    view.setStartAuthButtonState(true)
                }
            }
            frequentErrorDialog.show(
                    context.supportFragmentManager, "TOO_FREQUENT_ERROR_DIALOG_TAG")
        }
    }

    private fun showSmsSendErrorDialog() {
        if (context is AppCompatActivity) {
            SmsSendErrorDialog().show(
                context.supportFragmentManager, "SMS_SEND_ERROR_DIALOG_DIALOG_TAG")
        }
    }

    private fun showMobileAppNotAllowedDialog() {
        if (context is AppCompatActivity) {
            MobileAppNotAllowedDialog().show(
                context.supportFragmentManager, "MOBILE_APP_NOT_ALLOWED_DIALOG_TAG")
        }
    }

    private fun showClientNotRegisteredDialog() {
        if (context is AppCompatActivity) {
            ClientNotRegisteredDialog()
                .show(context.supportFragmentManager, "CLIENT_NOT_REGISTERED_DIALOG_TAG")
        }
    }

    /**
     * Rebuilds the profile form from local edits, falling back to provider values, and hides the
     * mail field in SMS-only mode. The update button is enabled only when authData differs from
     * profileData. The balance !! requires loaded client info with a balance.
     */
    override fun showProfileState() {
        loadProfilePhoto()
        cancelNextRequestTimer()
        setDisplayState(AuthView.DisplayState.PROFILE)

        if (authProvider.isSmsAuthOnly()) {
            view.hideMailField()
        }

        view.setupProfileName(getNameForDisplay(), createNameInputListener())

        val formattedNumber = getPhoneForRequest()
        val imeAction = if (authProvider.isSmsAuthOnly()) EditorInfo.IME_ACTION_DONE else EditorInfo.IME_ACTION_NEXT
        val mask = authProvider.phoneMaskTemplate()!!
        view.setupProfilePhone(formattedNumber, imeAction, mask, createPhoneNumberListener())

        val mailToDisplay = getMailForDisplay()
        val mailHintVisible = !authProvider.isSmsAuthOnly()
        view.setupProfileMail(mailToDisplay, mailHintVisible, createMailInputListener())

        // A non-empty birthday string is parsed, and an unparseable one shows as empty; only when
        // there is no birthday string is the server value tried.
        val birthdayCalendar = if (getBirthdayString().isNotEmpty()) parseDate(
            getBirthdayString()
        ) else birthdayDate
        val birthday = formatDate(birthdayCalendar)
        view.setupBirthday(birthday, createBirthdayPickerAction())

        val actionText = R.string.special_transport_set_new_time_btn
        val isEnabled = authData.isChanged(profileData)
        view.setupUpdateProfileButton(actionText, isEnabled, createUpdateProfileAction())

        val balance = clientInfoProvider.clientInfo?.balance!!
        if (balance > -1.0) {
            val balanceString = formatPrice(balance)
            view.setBalance(balanceString)
        } else {
            view.setBalance(null)
        }

        view.setProfileUpdateProgressState(false)
        view.setMessage(null)
        view.refreshLayout()

        val title = context.getString(R.string.activity_auth_title_after)
        view.setTopBarTitle(title)
    }

    /**
     * Codes typed in the view bypass the codeRequestEnabled gate; only their length is checked
     * before submission.
     */
    private fun createCodeInputListener(): Function1<String, Unit> {
        return listener@{ code ->
            if (code.length != 4) {
                return@listener
            }

            authData.code = code.trim()
            applyConfirmationCode(code)
        }
    }

    /**
     * The picker opens at the parsed birthday, or today when there is none. Calendar.MONTH is
     * zero-based, matching what DatePickerDialog expects.
     */
    private fun createBirthdayPickerAction(): Function0<Unit> {
        return {
            val calendar = birthdayCalendar
            DatePickerDialog(context, createDateSetListener(), calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
        }
    }

    /**
     * Stores the picked date in the server pattern and shows it in the locale format: picking 17
     * May 1990 arrives as month 4 and is stored as "1990-05-17".
     */
    private fun createDateSetListener(): DatePickerDialog.OnDateSetListener {
        return DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
            val date = buildCalendar(year, month, dayOfMonth)

            val formattedBirthday = formatDate(date)
            val birthdayString = formatBirthday(date)
            authData.birthday = birthdayString

            view.setupBirthday(formattedBirthday, createBirthdayPickerAction())
            updateSubmitButtonState()
        }
    }

    /**
     * Zeroing the time of day keeps the current clock time out of the stored date.
     */
    private fun buildCalendar(year: Int, month: Int, dayOfMonth: Int): Calendar {
        val calendar = Calendar.getInstance()
        calendar[Calendar.YEAR] = year
        calendar[Calendar.MONTH] = month
        calendar[Calendar.DAY_OF_MONTH] = dayOfMonth
        calendar[Calendar.HOUR_OF_DAY] = 0
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0
        return calendar
    }

    private fun createNameInputListener(): Function1<String, Unit> {
        return listener@{ name ->
            authData.name = name.trim()
            updateSubmitButtonState()
        }
    }

    /**
     * A number the provider cannot normalize is stored as an empty string, which isFormValid then
     * rejects.
     */
    private fun createPhoneNumberListener(): Function1<String, Unit> {
        return listener@{ phone ->
            val normalizedPhone = authProvider.normalizePhoneNumber(phone.trim()) ?: ""
            authData.phone = normalizedPhone
            updateSubmitButtonState()
        }
    }

    /**
     * Any mail edit clears the confirmed flag, so a changed address must be verified again before
     * the start action skips verification.
     */
    private fun createMailInputListener(): Function1<String, Unit> {
        return {
            authData.isMailConfirmed = false
            authData.mail = it.trim()
            updateSubmitButtonState()
        }
    }

    /**
     * Disables the button first to block double taps. A typed but unconfirmed mail goes to mail
     * verification; otherwise the provider decides between an SMS code request and direct
     * registration.
     */
    private fun createStartAuthAction(): Function0<Unit> {
        return {
            view.setStartAuthButtonState(false)
            if (authData.mail.isNotEmpty() && !authData.isMailConfirmed) {
                sendMailVerification()
            } else if (authProvider.isCodeConfirmationRequired()) {
                requestConfirmationCode()
            } else {
                startAuth()
            }
        }
    }

    /**
     * Clearing the profile is offered only while logged in.
     */
    private fun createTopBarActionListener(): TopBarView.OnActionClickListener {
        return TopBarView.OnActionClickListener {
            if (authProvider.isLoggedIn()) {
                showClearProfileDialog()
            }
        }
    }

    private fun showClearProfileDialog() {
        if (context is AppCompatActivity) {
            val dialog = ClearUserProfileDialog()
            dialog.setOnConfirmListener { clearUserProfile() }
            dialog.show(context.supportFragmentManager, "CLEAR_USER_PROFILE_DIALOG_DIALOG_TAG")
        }
    }

    /**
     * Wipes client, auth and session data and the stored photo, tells analytics about the logout,
     * then restarts at InitialActivity.
     */
    private fun clearUserProfile() {
        authProvider.clearClientData()
        authProvider.clearAuthData()
        authProvider.clearSession()
        analyticsProvider.onLogout()
        deleteProfilePhoto()
        finishToInitialActivity()
    }

    private fun createResendCodeAction(): Function0<Unit> {
        return { requestConfirmationCode() }
    }

    /**
     * For a logged-in user, the profile snapshot is refreshed and any confirmed mail link is
     * consumed; a changed phone then needs an SMS code, otherwise the update goes straight
     * through. A guest follows the provider's code-confirmation setting.
     */
    private fun createContinueAction(): Function0<Unit> {
        return {
            if (authProvider.isLoggedIn()) {
                fillProfileData()
                if (authProvider.hasConfirmedMailLink()) {
                    authProvider.resetMailConfirmation()
                    authData.isMailConfirmed = true
                }
                if (authData.phone != profileData?.phone) {
                    requestConfirmationCode()
                } else {
                    startAuth()
                }
            } else if (authProvider.isCodeConfirmationRequired()) {
                requestConfirmationCode()
            } else {
                startAuth()
            }
        }
    }

    private fun createCheckboxListener(): Function1<Boolean, Unit> {
        return { checked ->
            authData.isAgreementAccepted = checked
            updateSubmitButtonState()
        }
    }

    /**
     * Profile mode needs a valid form that also differs from the snapshot; guest mode needs only a
     * valid form.
     */
    private fun updateSubmitButtonState() {
        if (authProvider.isLoggedIn()) {
            view.setUpdateProfileButtonState(isFormValid() && authData.isChanged(profileData))
        } else {
            view.setStartAuthButtonState(isFormValid())
        }
    }

    /**
     * Persists input before acting. A changed non-empty mail is verified first, a changed phone
     * needs an SMS code when codes are required, and anything else is sent directly through
     * startAuth.
     */
    private fun createUpdateProfileAction(): Function0<Unit> {
        return {
            view.setUpdateProfileButtonState(false)
            authProvider.saveAuthData(authData.toJson())
            if (authData.mail.isNotEmpty() && profileData?.mail != authData.mail) {
                sendMailVerification()
            } else if (authProvider.isCodeConfirmationRequired() && profileData?.phone != authData.phone) {
                requestConfirmationCode()
            } else {
                startAuth()
            }
        }
    }
}
