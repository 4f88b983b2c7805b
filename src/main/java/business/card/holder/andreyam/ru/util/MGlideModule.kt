package business.card.holder.andreyam.ru.util

import android.content.Context
import d.d.a.c_2
import d.d.a.i_2
import d.d.a.q.a_2
import d.g.b.s.n
import java.io.InputStream

class MGlideModule: a_2() {
    override fun a(context: Context, glide: c_2, registry: i_2) {
        registry.a(n::class.java, InputStream::class.java, d.e.a.a.a.a_2.a_3())
    }
}
