package com.garvidex.matrackgpsspanish.fragment

import android.content.DialogInterface

/**
 * Closes its dialog on the cancel button and does nothing else.
 */
object PlotPointsCancelListener : DialogInterface.OnClickListener{
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

}
