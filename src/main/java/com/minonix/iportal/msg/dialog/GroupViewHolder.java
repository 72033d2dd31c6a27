package com.minonix.iportal.msg.dialog;

/**
 * Views of one row of a group chat, kept in the row's tag: the same views as a one-to-one chat row.
 */
public class GroupViewHolder extends PersonViewHolder {
}
