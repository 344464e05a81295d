/*
 * Draws a vertical index of 27 labels (A to Z, then #), each in an equal slice of the view height,
 * with a filled circle behind the selected one. A touch position is mapped to a slice index, and
 * each touch inside the range updates a linked TextView, notifies the listener and moves the
 * selection. Lifting the finger hides the TextView and reports that the touch ended. The listener
 * and the TextView must be set before any touch arrives, because onTouchEvent uses both without
 * checks. setSelect lets other code move the highlight, and the caller must redraw after it.
 */
package com.velretix.contacts.base.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.velretix.contacts.R;

public class SideGameBar extends View {




    public SideGameBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SideGameBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public SideGameBar(Context context) {
        super(context);
        init(context);
    }

    /**
     * The order fixes each label's slice: index i covers y from i*itemHeight up to
     * (i+1)*itemHeight.
     */
    protected String[] letters = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    /**
     * Pixel height of one slice, the view height divided by 27 with integer division; it is
     * recomputed on every draw.
     */
    private int itemHeight;
    private int touchIndex;
    private Context appContext;

    //文字笔
    private Paint textPaint;
    private Paint strokePaint;

    //是否触摸中
    private boolean touching = false;
    // 重用的Rect
    private Rect textBounds = new Rect();

    /**
     * Index of the label drawn over the circle; it starts at 0, which is A.
     */
    private int selectedIndex = 0;

    private void init(Context context) {
        appContext = context;
        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        // Starting size only; onDraw sets the size from R.dimen.sp_10 for every letter.
        textPaint.setTextSize(30);
        textPaint.setAntiAlias(true);
        strokePaint = new Paint();
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(1f);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        setBackgroundColor(getResources().getColor(android.R.color.transparent));

        // Example: a view 540 px tall gives 540 / 27 = 20 px per letter; pixels left over from the
        // integer division stay empty at the bottom.
        itemHeight = getHeight() / (letters.length);
        //遍历长度
        for (int i = 0; i < letters.length; i++) {
            String letter = letters[i];
            // Bounds are measured before the size is set on the next line, so the first letter of
            // the first frame is measured at the size set in init.
            textPaint.getTextBounds(letter, 0, letter.length(), textBounds);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.sp_10));

            if (i == selectedIndex) {

                Paint circlePaint = new Paint();
                circlePaint.setColor(getResources().getColor(R.color.colorPrimary));


                // 画圆
                float x = getWidth() / 2;   // 圆心 x 坐标
                // With 20 px slices, index 5 gets its circle centred at 5*20 + 10 = 110.
                float y = i * itemHeight + itemHeight / 2;   // 圆心 y 坐标
                float radius = getResources().getDimensionPixelOffset(R.dimen.dp_6);    // 圆的半径

                canvas.drawCircle(x, y, radius, circlePaint);
                // The selected letter switches to the background colour so it stands out against
                // the circle.
                textPaint.setColor(getResources().getColor(R.color.contentBackground));

            } else {
                textPaint.setColor(getResources().getColor(R.color.textColorPrimary));
            }


            int textHeight = textBounds.height();   // 获取文字的高度

            // 计算文字的绘制位置
            int top = i * itemHeight + itemHeight / 2 + textHeight / 2;   // 垂直居中

            // The baseline is the slice centre plus half the text height, which centres the glyph
            // vertically; for index 5 with 20 px slices and 8 px text, that is 110 + 4 = 114.
            canvas.drawText(letter, getWidth() / 2, top, textPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getHeight still holds the size from the previous layout here, and it is 0 before the
        // first layout; onDraw recomputes this value anyway.
        itemHeight = getHeight() / (letters.length);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float touchY = event.getY();

        // ACTION_UP ends the touch, and so does ACTION_CANCEL when a parent takes the gesture;
        // every other action, including DOWN and MOVE, is handled as an ongoing touch.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            touching = false;
            letterView.setVisibility(GONE);
            changeListener.onTouchStateChanged(false);
            invalidate();
            return true;
        }
        touching = true;

        // Example: touchY 105 with 20 px slices gives index 5, which is F; a y value just above
        // the top, down to -19.9, truncates toward zero to index 0, and anything past the last
        // slice is dropped by the range check.
        touchIndex = (int) (touchY / itemHeight);
        if (touchIndex < letters.length && touchIndex >= 0) {
            letterView.setVisibility(VISIBLE);
            letterView.setText(letters[touchIndex]);
            changeListener.onLetterSelected(letters[touchIndex]);
            changeListener.onTouchStateChanged(true);

            setSelect(letters[touchIndex]);

            invalidate();
        }
        // Returns true for every event, so this view keeps receiving the MOVE and UP events of the
        // gesture.
        return true;
    }

    public interface OnLetterChangeListener {
        void onLetterSelected(String letter);

        void onTouchStateChanged(boolean isTouching);
    }

    OnLetterChangeListener changeListener;

    public void setOnChangeLis(OnLetterChangeListener changeLis) {
        this.changeListener = changeLis;
    }

    /**
     * Leaves the selection unchanged when the letter is not in the list, and does not redraw.
     */
    public void setSelect(String letter) {

        for (int i = 0; i < letters.length; i++) {
            if (letters[i].equals(letter)) {
                selectedIndex = i;
                break;
            }
        }
    }

    TextView letterView;

    public void setTextView(TextView letter) {
        this.letterView = letter;

    }
}
