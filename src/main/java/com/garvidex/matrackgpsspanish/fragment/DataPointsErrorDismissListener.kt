/*
 * Closes the dialog on a button press. If the first dismiss throws, the trace is printed and
 * dismiss is tried once more.
 */
package com.garvidex.matrackgpsspanish.fragment

import android.content.DialogInterface

object DataPointsErrorDismissListener : DialogInterface.OnClickListener{
    override fun onClick(dialog: DialogInterface, which: Int) {

        try{
            dialog.dismiss()
        }catch (e: Exception){
            e.printStackTrace()
            dialog.dismiss()
        }
    }

}
