/*
 * A dialog button listener that only closes its dialog, whichever button fired.
 */
package com.garvidex.matrackgpsspanish.fragment

import android.content.DialogInterface

object DataPointsDismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

}
