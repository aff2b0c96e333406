/*
 * Marker interface for crop strategies; it declares no members itself.
 */
package com.soltavia.csg4.utils.view.thumbnail

interface CsgCropStrategy
