// Stand-in for the tasks API of Google Play services: every task is complete when it is handed
// out, so each listener is called at once.
package com.google.android.gms.tasks

fun interface OnCompleteListener<T>
{
    fun onComplete(task: Task<T>)
}

class Task<T>(val result: T?, val exception: Exception? = null)
{
    val isSuccessful: Boolean
        get() = exception == null

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T>
    {
        listener.onComplete(this)
        return this
    }
}
