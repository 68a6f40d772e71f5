/*
 * Formats a set of g items into one string of "b/c" pairs, each item's b() and c() joined by a
 * slash and separated by spaces, once in the constructor. On each a() call it appends pairs built
 * from the provider's current set. The static b() returns an n definition of i whose factory
 * builds an instance from the container's g set and e_2.a().
 */
package com.google.firebase.o;

import com.google.firebase.components.n;
import com.google.firebase.components.u;

import java.util.Iterator;
import java.util.Set;

public class d_2 implements i {
    private final String a;
    private final e_2 b;

    d_2(Set<g> set, e_2 provider) {
        // The set is formatted once, here, so later changes to it do not reach a(); only the
        // provider's set is read again on each call.
        this.a = d(set);
        this.b = provider;
    }

    public static n<i> b() {
        n.b_2 builder = n.a(i.class);
        builder.b(u.l(g.class));
        builder.f(container -> new d_2(container.b(g.class), e_2.a()));
        return builder.d();
    }

    /**
     * Example: items returning "x","1" and "y","2" give "x/1 y/2", with no trailing space because
     * the separator is added only while another item follows; an empty set gives an empty string.
     */
    private static String d(Set<g> set) {
        StringBuilder builder = new StringBuilder();
        Iterator<g> iterator = set.iterator();
        while (iterator.hasNext()) {
            g item = iterator.next();
            builder.append(item.b());
            builder.append('/');
            builder.append(item.c());
            if (iterator.hasNext()) {
                builder.append(' ');
            }
        }
        return builder.toString();
    }

    @Override // com.google.firebase.o.i
    public String a() {
        // With an empty provider set the stored string is returned unchanged, so no stray trailing
        // space is added.
        if (this.b.b().isEmpty()) {
            return this.a;
        }
        return this.a + ' ' + d(this.b.b());
    }
}
