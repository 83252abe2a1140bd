// Stand-in for com.rd.PageIndicatorView (romandanylyk pageindicatorview, served only from JCenter,
// which is gone). A View that draws one dot per page and marks the selected one. The dot count and
// colours come from the layout attributes piv_count, piv_selectedColor and piv_unselectedColor
// (library defaults: 3 dots, #ffffff selected, #33ffffff unselected; these attributes must be
// declared by the app's resources, since the stand-in has none). setProgress(position, progress)
// moves the mark towards `position` by blending the two dots' colours and selects it once progress
// reaches 1; setSelected(position) selects a dot at once.
package com.rd;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class PageIndicatorView extends View {
    private static final int DEFAULT_COUNT = 3;
    private static final int DEFAULT_SELECTED_COLOR = Color.parseColor("#ffffff");
    private static final int DEFAULT_UNSELECTED_COLOR = Color.parseColor("#33ffffff");
    private static final int RADIUS_DP = 6;
    private static final int PADDING_DP = 8;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final float padding;
    private int count = DEFAULT_COUNT;
    private int selectedColor = DEFAULT_SELECTED_COLOR;
    private int unselectedColor = DEFAULT_UNSELECTED_COLOR;
    private int selectedPosition = 0;
    private int selectingPosition = -1;
    private float progress = 0f;

    public PageIndicatorView(Context context) {
        this(context, null);
    }

    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, RADIUS_DP,
                context.getResources().getDisplayMetrics());
        padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PADDING_DP,
                context.getResources().getDisplayMetrics());
        paint.setStyle(Paint.Style.FILL);
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                String name = attrs.getAttributeName(i);
                if ("piv_count".equals(name)) {
                    count = Math.max(0, attrs.getAttributeIntValue(i, DEFAULT_COUNT));
                } else if ("piv_selectedColor".equals(name)) {
                    selectedColor = readColor(context, attrs, i, DEFAULT_SELECTED_COLOR);
                } else if ("piv_unselectedColor".equals(name)) {
                    unselectedColor = readColor(context, attrs, i, DEFAULT_UNSELECTED_COLOR);
                }
            }
        }
    }

    private static int readColor(Context context, AttributeSet attrs, int index, int fallback) {
        int resId = attrs.getAttributeResourceValue(index, 0);
        if (resId != 0) {
            return context.getColor(resId);
        }
        return attrs.getAttributeIntValue(index, fallback);
    }

    /** Selects the dot at `position` at once. */
    public void setSelected(int position) {
        selectedPosition = clamp(position);
        selectingPosition = -1;
        progress = 0f;
        invalidate();
    }

    /**
     * Moves the mark from the selected dot towards `selectingPosition`; `progress` runs from 0
     * (still on the selected dot) to 1 (arrived, which selects it).
     */
    public void setProgress(int selectingPosition, float progress) {
        if (count <= 0) {
            return;
        }
        int target = clamp(selectingPosition);
        float p = Math.max(0f, Math.min(1f, progress));
        if (p >= 1f) {
            setSelected(target);
            return;
        }
        this.selectingPosition = target;
        this.progress = p;
        invalidate();
    }

    public int getCount() {
        return count;
    }

    public int getSelection() {
        return selectedPosition;
    }

    private int clamp(int position) {
        if (count <= 0) {
            return 0;
        }
        return Math.max(0, Math.min(count - 1, position));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = (int) Math.ceil(count > 0
                ? count * 2 * radius + (count - 1) * padding : 0)
                + getPaddingLeft() + getPaddingRight();
        int desiredHeight = (int) Math.ceil(2 * radius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec),
                resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (count <= 0) {
            return;
        }
        float contentWidth = count * 2 * radius + (count - 1) * padding;
        float availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float startX = getPaddingLeft() + Math.max(0f, (availableWidth - contentWidth) / 2f) + radius;
        float availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float cy = getPaddingTop() + availableHeight / 2f;
        boolean moving = selectingPosition >= 0 && selectingPosition != selectedPosition;
        for (int i = 0; i < count; i++) {
            int color = unselectedColor;
            if (i == selectedPosition) {
                color = moving ? blend(selectedColor, unselectedColor, progress) : selectedColor;
            } else if (moving && i == selectingPosition) {
                color = blend(unselectedColor, selectedColor, progress);
            }
            paint.setColor(color);
            canvas.drawCircle(startX + i * (2 * radius + padding), cy, radius, paint);
        }
    }

    private static int blend(int from, int to, float fraction) {
        int a = (int) (Color.alpha(from) + (Color.alpha(to) - Color.alpha(from)) * fraction);
        int r = (int) (Color.red(from) + (Color.red(to) - Color.red(from)) * fraction);
        int g = (int) (Color.green(from) + (Color.green(to) - Color.green(from)) * fraction);
        int b = (int) (Color.blue(from) + (Color.blue(to) - Color.blue(from)) * fraction);
        return Color.argb(a, r, g, b);
    }
}
