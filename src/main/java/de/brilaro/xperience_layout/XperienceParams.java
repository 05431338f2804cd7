/*
 * Layout params carrying one flag, whether the view starts a new row, read from the
 * layout_startsNewRow attribute when inflated or set in code.
 */
package de.brilaro.xperience_layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

import de.brilaro.xperiencelayout.R;

/**
 * Layout params of the XperienceManager: a view that starts a new line closes the row before it.
 */
public class XperienceParams extends RecyclerView.LayoutParams {

     private boolean mStartsNewLine = false;

     /**
      * Params made in code start with the flag off.
      */
     public XperienceParams(int width, int height) {
          super(width, height);
     }

     public XperienceParams(Context c, AttributeSet attrs) {
          super(c, attrs);
          // The typed array is recycled in finally so it is released even when reading fails; an
          // absent attribute gives false.
          TypedArray ta = c.obtainStyledAttributes(attrs, R.styleable.Xperience_Layout);
          try {
               mStartsNewLine = ta.getBoolean(R.styleable.Xperience_Layout_layout_startsNewRow, false);
          } finally {
               ta.recycle();
          }
     }

     public boolean startsNewLine() {
          return mStartsNewLine;
     }

     public void setStartsNewLine(boolean startsNewLine) {
          mStartsNewLine = startsNewLine;
     }
}
