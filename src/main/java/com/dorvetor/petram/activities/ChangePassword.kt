/*
 * Holds the three fields of a change-password form and checks them in a fixed order. First each
 * field must be present, then the new password must pass the rules in Petram.config, then the
 * confirmation must match. validate reports only the first failure as a string resource. clear
 * resets all three fields to null.
 */
package com.dorvetor.petram.activities

import android.text.Editable
import com.dorvetor.petram.Petram
import com.dorvetor.petram.R
import com.dorvetor.petram.models.Config

class ChangePassword(
    var currentPassword: Editable? = null,
    var newPassword: Editable? = null,
    var confirmPassword: Editable? = null
) {

    /**
     * Returns the string resource of the first failing check, or null if all pass. A null or
     * empty field counts as missing.
     */
    fun validate(): Int? {
        return if (this.currentPassword.isNullOrEmpty()) R.string.error_emptyPass
        else if (this.newPassword.isNullOrEmpty()) R.string.error_emptyPassword
        else if (this.confirmPassword.isNullOrEmpty()) R.string.error_emptyConfirm
        else Petram.config!!.password.validate(this.newPassword.toString())
            ?.let {
                when (it) {
                    Config.PasswordError.MinimumLengthError -> R.string.error_passCharacter
                    Config.PasswordError.RequireUppercaseError -> R.string.error_passUppercase
                    Config.PasswordError.RequireLowercaseError -> R.string.error_passLowercase
                    Config.PasswordError.RequireSymbolError -> R.string.error_passSymbol
                    Config.PasswordError.RequireNumberError -> R.string.error_passNumeric
                }
            } ?: if (this.newPassword.toString() != this.confirmPassword.toString()) {
                R.string.error_matchPass
            } else null
    }

    fun clear(){
        currentPassword = null
        confirmPassword = null
        newPassword = null
    }

}
