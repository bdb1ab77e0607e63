package com.talrira.nightvisioncamera;

/**
 * Drawing thread type that UserView keeps a field of; nothing starts one.
 */
class ViewThread extends Thread {
}
