package com.minonix.iportal.msg.dialog;

/**
 * The friend-request box ("b:1"): its system messages, read-only, as the one-to-one screen shows
 * a box. Extras userId, targetId, targetName.
 */
public class DialogRequestActivity extends DialogPersonActivity {
}
