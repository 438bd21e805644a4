package com.garvidex.matrackgpsspanish.fragment

import android.content.DialogInterface

/**
 * Closes its dialog on the OK button and does nothing else.
 */
object PlotPointsOkListener: DialogInterface.OnClickListener{
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
