/*
 * Receives FileDeleteTask's combined result on the main thread.
 */
package com.norverex.kesayangankusamudracinta;

interface FileDeleteCallback
{
	void onResult(boolean deleted);
}
