package com.prireto.sc3.views;

/**
 * The screen that shows a profile picture (the user's own or a group's) and lets it be changed.
 */
public interface ProfilePictureView {
}
