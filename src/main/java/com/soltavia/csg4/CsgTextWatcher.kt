package com.soltavia.csg4

import android.text.TextWatcher

/** A TextWatcher for code that only needs afterTextChanged. */
abstract class CsgTextWatcher : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
