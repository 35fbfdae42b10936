// Stand-in for the Bmob SDK listener of the same name (no registry serves the SDK): the callback
// the stand-in delivers on the main thread.
package cn.bmob.v3.listener;

import cn.bmob.v3.exception.BmobException;

public abstract class QueryListener<T> {
    public abstract void done(T result, BmobException e);
}
