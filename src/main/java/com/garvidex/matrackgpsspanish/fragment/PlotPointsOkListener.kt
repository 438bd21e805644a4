package com.garvidex.matrackgpsspanish.fragment

import android.content.DialogInterface

/**
 * Confirm button that only closes the dialog.
 */
object PlotPointsOkListener: DialogInterface.OnClickListener{
    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
    }
}
