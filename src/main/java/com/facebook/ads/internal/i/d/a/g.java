/*
 * An empty subclass of n that adds no fields, methods or constructors.
 */
package com.facebook.ads.internal.i.d.a;

import com.facebook.ads.internal.f.n;

public class g extends n
{
}
