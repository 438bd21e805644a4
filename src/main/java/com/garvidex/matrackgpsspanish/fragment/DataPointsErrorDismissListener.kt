package com.garvidex.matrackgpsspanish.fragment

import android.content.DialogInterface
import org.json.JSONObject

/**
 * Dismisses the error dialog; dismiss is retried once if the first call throws.
 */
object DataPointsErrorDismissListener : DialogInterface.OnClickListener{
    override fun onClick(di: DialogInterface, i: Int) {
        val myObj = JSONObject()

        try{
            di.dismiss()
        }catch (e: Exception){
            e.printStackTrace()
            di.dismiss()
        }
    }

}
