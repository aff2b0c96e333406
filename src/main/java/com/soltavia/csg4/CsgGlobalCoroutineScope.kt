package com.soltavia.csg4

import kotlinx.coroutines.CoroutineScope

/** The app-wide coroutine scope, for work that outlives any screen. */
interface CsgGlobalCoroutineScope : CoroutineScope
