package com.soltavia.csg4.utils.view.thumbnail

/** A crop strategy whose minimum size is not below its maximum on both sides. */
class InvalidCropAreaException : IllegalArgumentException("The minimum crop size must be below the maximum")

/** A bitmap with no pixels to crop. */
class EmptyBitmapException : IllegalArgumentException("The bitmap is empty")
