package com.prireto.sc3.views;

/**
 * The screen that asks for a new group's name and opens the member picker.
 */
public interface CreateGroupView {
}
