/*
 * Caches one device's notch state: a subclass's Init override, run by the constructor, sets the
 * flag and height once, and the getters only read them.
 */
package com.fendenia.notch;

import android.content.Context;

public abstract class NotchBase {
    protected Context _context;
    protected int _notchHeight = 0;
    protected boolean _hasNotch = false;
    protected boolean _isInit = false;

    /**
     * Init runs before any subclass field initializers, so an override may use only the inherited
     * fields.
     */
    public NotchBase(Context context)
    {
        _context = context;
        Init();
    }

    protected void Init()
    {
        _isInit = true;
    }

    public void DisplayFullScreen()
    {

    }

    public int getNotchHeight()
    {
        return _notchHeight;
    }

    public boolean hasNotch()
    {
        return _hasNotch;
    }

    public boolean IsInit()
    {
        return _isInit;
    }
}
