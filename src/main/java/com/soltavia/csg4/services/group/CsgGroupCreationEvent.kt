/*
 * Stages of a group's creation: in progress, done or failed.
 */
package com.soltavia.csg4.services.group

enum class CsgGroupCreationEvent {
  CREATING,
  CREATED,
  FAILED
}
