package com.soltavia.csg4.services.app_update

/** Thrown by CsgAppVersion for a version that is not three dot-separated integers. */
class FedInvalidVersionFormatException(version: String) : IllegalArgumentException("Invalid version format: $version")
