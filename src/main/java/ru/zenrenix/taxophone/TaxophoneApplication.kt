/*
 * Holds the process-wide Dagger component and a static handle to the Application, both set once in
 * onCreate.
 */
package ru.zenrenix.taxophone

import android.app.Application

import ru.zenrenix.taxophone.di.AppComponent
import ru.zenrenix.taxophone.di.DaggerAppComponent

class TaxophoneApplication : Application() {

    private lateinit var appComponent: AppComponent

    override fun onCreate() {
        super.onCreate()
        // instance() throws until this assignment has run, because the field is lateinit.
        application = this
        appComponent = DaggerAppComponent.factory().create(this)
    }

    fun appComponent(): AppComponent = appComponent

    companion object {
        private lateinit var application: TaxophoneApplication

        fun instance(): TaxophoneApplication = application
    }
}
