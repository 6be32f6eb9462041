/*
 * Builds a screen with an address field above a button and passes the address to AppUpdater. A
 * click saves the typed address under updateAddress in the canal preferences, then checks it. On
 * creation, a saved address that is not blank is put back in the field and checked with automatic
 * set. The result from the unknown-sources settings screen is passed to the updater so it can
 * resume the install.
 */
package br.com.torsalio.canal

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout

class MainActivity : Activity() {
    private lateinit var updater: AppUpdater

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        updater = AppUpdater(this)
        val settings = getSharedPreferences("canal", MODE_PRIVATE)
        val address = EditText(this).apply { hint = "Endereço do arquivo de atualização" }
        val button = Button(this).apply {
            text = "Verificar atualização"
            setOnClickListener {
                val value = address.text.toString()
                // The address is saved before the check runs, so the next launch restores it
                // whatever the check's outcome.
                settings.edit().putString("updateAddress", value).apply()
                updater.check(value)
            }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(address); addView(button)
        })
        // A missing or blank value is skipped, so a first launch makes no request.
        settings.getString("updateAddress", null)?.takeIf { it.isNotBlank() }?.let {
            address.setText(it)
            updater.check(it, automatic = true)
        }
    }

    @Deprecated("AppUpdater opens the unknown-sources settings with startActivityForResult.")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 909 is the request code AppUpdater gives the unknown-sources settings screen.
        if (requestCode == 909) updater.resumeInstall()
    }
}
