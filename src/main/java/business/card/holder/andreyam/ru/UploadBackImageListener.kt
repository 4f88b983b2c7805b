package business.card.holder.andreyam.ru

import android.util.Log

import d.g.a.a.j.g_2
import d.g.b.s.m
import d.g.b.s.n
import d.g.b.s.n0

import java.io.File

class UploadBackImageListener<TResult>(storage: n, reference: m, private val file: File) : g_2<n0.b_2>
{
    /**
     * Logs completion, then passes the uploaded file to h.a.a.a.a_2.c.
     */
    override fun a(snapshot: n0.b_2) {
        Log.i("MyLog", "uploadBackImage - Complete")
        h.a.a.a.a_2.c(file)
    }
}
