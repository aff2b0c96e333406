/*
 * Volley request filter that matches every request: apply returns true for kinds 0 and 1, which
 * FIRST and SECOND use, and throws NullPointerException for any other kind.
 */
package unnamed;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

public final class PassThroughRequestFilter
  implements RequestQueue.RequestFilter
{
  public static final PassThroughRequestFilter FIRST = new PassThroughRequestFilter(0);
  public static final PassThroughRequestFilter SECOND = new PassThroughRequestFilter(1);
  public final int kind;
  
  public PassThroughRequestFilter(int kind)
  {
    this.kind = kind;
  }
  
  @Override
  public final boolean apply(Request<?> request)
  {
    int i = kind;
    if (i != 0)
    {
      if (i != 1) {
        throw null;
      }
      return true;
    }
    return true;
  }
}
