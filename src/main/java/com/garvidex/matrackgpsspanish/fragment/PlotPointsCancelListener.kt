package com.garvidex.matrackgpsspanish.fragment

import android.content.DialogInterface

/**
 * Cancel button that only closes the dialog.
 */
object PlotPointsCancelListener : DialogInterface.OnClickListener{
    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
    }

}
