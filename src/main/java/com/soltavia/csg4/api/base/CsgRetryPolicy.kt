package com.soltavia.csg4.api.base

import com.android.volley.DefaultRetryPolicy

/**
 * Retries of the app's sends and direct calls: a 10 s timeout and one retry. It is a
 * DefaultRetryPolicy, which BaseApiRequest's no-connection path relies on.
 */
class CsgRetryPolicy : DefaultRetryPolicy(10000, 1, DEFAULT_BACKOFF_MULT)
