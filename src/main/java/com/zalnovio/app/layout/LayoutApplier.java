package com.zalnovio.app.layout;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.CornerPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnovio.app.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class LayoutApplier
{
   private static LayoutApplier mInstance = null;
   private HashMap<String, HashMap<String, ColorApplier>> mColorAppliersMap;
   private static final String TAG = LayoutApplier.class.getName();
   private static final String KEY_ROUND_EDGES = "round_edges";
   
   private LayoutApplier(){}
   
   public static LayoutApplier getInstance(){
      if(mInstance == null)
         mInstance = new LayoutApplier();
      
      return mInstance;
   }
   
   public void setColorAppliersMap(HashMap<String, HashMap<String, ColorApplier>> map){
      mColorAppliersMap = map;
   }
   
   public int getDefaultBgColorForView(View view){
      
      Object tag = view.getTag();
      
      //Right now we only have support parsing colors for view with tags only and strings are the 
      //only acceptable tags
      if((tag == null) || !(tag instanceof String))
         return 0;
      
      // The loop returns on its first pass, so only the first space-separated token is looked up.
      // "header round_edges_4_4_0_0" is resolved through "header" alone.
      String[] tags = ((String)tag).split(" ");
      for(String colorTag : tags)
         return getDefaultBgColorForTag(colorTag);
      
      return 0;
   }
   
   /**
    * Returns 0 when the tag has no map, no "default" entry, or a gradient or border applier as its
    * default, so callers cannot tell "no color" from a transparent color. setColorAppliersMap must
    * have been called first, because the map field starts null.
    */
   public int getDefaultBgColorForTag(String colorTag){
      HashMap<String, ColorApplier> applierMap = mColorAppliersMap.get(colorTag);
      
      if(applierMap != null){
         ColorApplier applier = applierMap.get("default");
         
         if(applier != null){
            if(applier instanceof SolidBgColorApplier){
               return ((SolidBgColorApplier)applier).mColor;
            }
            else if(applier instanceof TextColorApplier){
               return ((TextColorApplier)applier).mTextColor;
            }
            //TODO, need to support colors from GradientBgColorApplier Class
         }
      }
      return 0;
   }
   
   public int getDefaultBgShadowColorForTag(String colorTag){
      HashMap<String, ColorApplier> applierMap = mColorAppliersMap.get(colorTag);
      if(applierMap != null){
         ColorApplier applier = applierMap.get("default");
         
         if((applier != null) && (applier instanceof SolidBgColorApplier)){
            return ((SolidBgColorApplier)applier).mShadowColor;
         }
      }
      return 0;
   }
   
   
   /**
    * Applies depth-first to the view and every descendant. A view without a String tag is skipped,
    * but its children are still visited.
    */
   public void applyColors(View v){
      
      this.applyColorByTag(v);
      
      if (v instanceof ViewGroup){
         ViewGroup group = (ViewGroup) v;
         
         int childCount = group.getChildCount();
         for (int i = 0; i < childCount; i++){
            View childView = group.getChildAt(i);
            this.applyColors(childView);
         } 
      }
   }
   
   private void applyColorByTag(View v){
      
      Object tag = v.getTag();
      
      //Right now we only have support parsing colors for view with tags only and strings are the 
      //only acceptable tags
      if((tag == null) || !(tag instanceof String))
         return;
      
      String viewTag = (String)tag;
      
      // A view coloured again starts from a fresh background, so its appliers are not stacked
      // a second time onto the drawable of the earlier pass.
      if (v.getBackground() instanceof LayoutApplierDrawable){
         v.setBackgroundDrawable(null);
      }
      
      int[] roundEdges = this.parseRoundEdges(viewTag);
      
      String[] tags = viewTag.split(" ");
      
      for(String colorTag : tags){
         
         HashMap<String, ColorApplier> applierMap = mColorAppliersMap.get(colorTag);
         
         if(applierMap != null){
            
            for(String key : applierMap.keySet()){
               
               ColorApplier applier = applierMap.get(key);
               
               //it is possible for a ColorApplier not to exist for a particular view
               //so we need to check for null
               if(applier != null){
                  //since we share the ColorApplier instance across all views that use it we need to clone it
                  //everytime we apply it to ensure we don't make any changes to the global instance
                  applier = applier.clone();
                  applier.setRoundEdges(roundEdges);
                  applier.apply(v);
               }
                  
            }
         }
      }
   }
   
   /**
    * Reads four corner sizes in dp after "round_edges_", in the order top-left, top-right,
    * bottom-right, bottom-left, and converts them to px. For example, "round_edges_4_8_0_0" gives
    * dp values {4,8,0,0}. Without the key, all four stay 0, which means square corners.
    */
   private int[] parseRoundEdges(String viewTag){
      int[] roundEdges = new int[]{0,0,0,0};

      //check for the round_edges tag
      int roundEdgesIndex = viewTag.indexOf(KEY_ROUND_EDGES);
      if(roundEdgesIndex != -1){
         try{
            //advance to the start of the first numeric value
            int startNumIndex = roundEdgesIndex + KEY_ROUND_EDGES.length() + 1;
            //parse out each of the number values and update the
            //roundEdges array
            for(int i = 0; i < 4; i++){
               int endNumIndex = viewTag.indexOf("_", startNumIndex);
               if(endNumIndex == -1){
                  //since we are at the end of the string set the endNumIndex to the length
                  //of the viewTag
                  endNumIndex = viewTag.length();
               }
               //this is the number that dictates what the round edge size is for the corner
               //represented by the current i value
               int roundEdgeNumber = Integer.parseInt(viewTag.substring(startNumIndex, endNumIndex));
               roundEdges[i] = Utils.UI.convertDpToPx(roundEdgeNumber);
               startNumIndex = endNumIndex + 1; //+1 for the underscore
            }
         }
         catch(NumberFormatException e){
           // On a bad number the corners already parsed keep their values and the rest stay 0. A
           // following space-separated token sticks to the last number, as in "0 header", and ends
           // up here.
           Log.e(TAG, e.toString());
         }
         
      }
      
      return roundEdges;
   }
   

   private static class LayoutApplierDrawable extends StateListDrawable
   {
      private SparseArray<ArrayList<ColorApplier>> mColorAppliers = new SparseArray<ArrayList<ColorApplier>>();

      public LayoutApplierDrawable(){
         super();
      }

      /**
       * Appliers for the same state are kept in the order they were added and drawn in that order,
       * so a later applier paints over an earlier one, for example a border over a solid fill.
       */
      public void addColorApplier(ColorApplier applier){
         ArrayList<ColorApplier> stateApplierList = mColorAppliers.get(applier.mState);
         if(stateApplierList == null){
            stateApplierList = new ArrayList<LayoutApplier.ColorApplier>();
         }
         stateApplierList.add(applier);
         // The put is needed even when the list already exists, because a new list is only stored
         // by this call.
         mColorAppliers.put(applier.mState, stateApplierList);
      }

      @Override
      public void draw(Canvas canvas) {
         int singleState = getSingleState(getState());
         ArrayList<ColorApplier> appliersForState = mColorAppliers.get(singleState);
         // Any state with no appliers of its own falls back to the enabled appliers, so one
         // "default" applier is enough to cover pressed, selected and the rest.
         if (appliersForState == null){
            appliersForState = mColorAppliers.get(android.R.attr.state_enabled);
         }
         if (appliersForState != null){
            for (ColorApplier applier : appliersForState) {
               applier.draw(canvas, this);
           }
         }
      }

      /**
       * Collapses the drawable's state set into the one key that the appliers are stored under. A
       * disabled state always wins, giving state_empty. An enabled and checked state stays on the
       * initial state_checked. Otherwise selected outranks pressed, and pressed outranks plain
       * enabled.
       */
      private int getSingleState(int[] states){
         int result = android.R.attr.state_checked;
         boolean selected = false;
         boolean enabled = false;
         boolean pushed = false;
         boolean checked = false;
         for(int i = 0; i < states.length; i++){
            if (states[i] == android.R.attr.state_pressed){
               pushed = true;
            } else if (states[i] == android.R.attr.state_selected){
               selected = true;
            } else if (states[i] == android.R.attr.state_enabled){
               enabled = true;
            } else if (states[i] == android.R.attr.state_checked){
               checked = true;
            }
         }
         if (!enabled){
            result = android.R.attr.state_empty;
         } else if (!checked) {
            if (selected){
               result = android.R.attr.state_selected;
            } else if (pushed){
               result = android.R.attr.state_pressed;
            } else {
               result = android.R.attr.state_enabled;
            }
         }
         return result;
      }

      @Override
      protected boolean onStateChange(int[] stateSet) {
          // Drawing is keyed by state inside draw(), so the drawable must be redrawn on every
          // state change or the old state's colors stay visible.
          invalidateSelf();
          return super.onStateChange(stateSet);
      }

      @Override
      public int getOpacity() {
          // The drawable reports itself as opaque whatever the appliers paint. setAlpha and
          // setColorFilter are ignored.
          return PixelFormat.OPAQUE;
      }

      @Override
      public void setAlpha(int alpha) {
      }

      @Override
      public void setColorFilter(ColorFilter cf) {
      }
   }

   public abstract static class ColorApplier {

      //round edge corner constants
      protected static final int TL_CORNER = 0;
      protected static final int TR_CORNER = 1;
      protected static final int BR_CORNER = 2;
      protected static final int BL_CORNER = 3;
      protected static final int NO_ROUND_EDGE = 0;


      protected int mState;
      protected int[] mRoundEdge = new int[]{0, 0, 0, 0};
      //we define the round edge size of the drawing to be the size that is set by
      //the number of the first corner not set to zero
      protected int mRoundEdgeSize = 0;

      public ColorApplier(int state){
         this.mState = state;
      }

      /**
       * The drawable already on the view is reused when it is a LayoutApplierDrawable, so every
       * applier of every tag on the view stacks into that single background. Any other background
       * is replaced.
       */
      public void apply(View view){
         Drawable bgDrawable = view.getBackground();
         if ((bgDrawable == null) || !(bgDrawable instanceof LayoutApplierDrawable)){
            bgDrawable = new LayoutApplierDrawable();
         }
         ((LayoutApplierDrawable)bgDrawable).addColorApplier(this);
         view.setBackgroundDrawable(bgDrawable);
      }

      //expects an array of four corner values, as produced by parseRoundEdges()
      public void setRoundEdges(int[] roundEdge){
         this.mRoundEdge = roundEdge;
         //take the value that is not zero
         for(int i = 0; i < mRoundEdge.length; i++){
            if(mRoundEdge[i] != NO_ROUND_EDGE){
               this.mRoundEdgeSize = mRoundEdge[i];
               break; //break from the for loop
            }
         }
      }

      protected abstract ColorApplier clone();

      public void draw(Canvas canvas, Drawable drawable){
         //Override this method in your ColorApplier implementation to
         //use the Canvas
      }

      /**
       * Rounds all four corners with one radius, then paints a quadrant rect over each corner
       * marked 0 so that corner comes out square. Anti-aliasing is turned on only for the rounded
       * rect and restored afterwards, because the caller's paint may be reused.
       */
      protected void drawRoundEdges(Drawable drawable, Canvas canvas, Paint painter){
         int w = drawable.getBounds().width();
         int h = drawable.getBounds().height();

         //first draw the rounded rect, then square off the corners that
         //have no round edge by drawing individual rects over them
         boolean antiAliasFlag = painter.isAntiAlias();
         painter.setAntiAlias(true);
         canvas.drawRoundRect(new RectF(drawable.getBounds()), mRoundEdgeSize,
               mRoundEdgeSize, painter);

         if(mRoundEdge[TL_CORNER] == NO_ROUND_EDGE){
            //draw the Rect for the upper left corner
            canvas.drawRect(new Rect(0, 0, w / 2, h / 2), painter);
         }
         if(mRoundEdge[TR_CORNER] == NO_ROUND_EDGE){
            //draw the Rct for the upper right corner
            canvas.drawRect(new Rect(w / 2, 0, w, h / 2), painter);
         }
         if(mRoundEdge[BR_CORNER] == NO_ROUND_EDGE){
            //draw the Rect for the bottom right corner
            canvas.drawRect(new Rect(w / 2, h / 2, w, h), painter);
         }
         if(mRoundEdge[BL_CORNER] == NO_ROUND_EDGE){
            //draw the Rect for the bottom left corner
            canvas.drawRect(new Rect(0, h / 2, w / 2, h), painter);
         }
         painter.setAntiAlias(antiAliasFlag);
      }

   }

   public static class SolidBgColorApplier extends ColorApplier
   {
      private int mColor;

      private int mShadowColor = 0;

      public SolidBgColorApplier(int color, int state){
         super(state);
         this.mColor = color;
      }

      public SolidBgColorApplier(int color, int shadowColor, int state) {
         super(state);
         mColor = color;
         mShadowColor = shadowColor;
      }

      @Override
      public void draw(Canvas canvas, Drawable drawable) {
         // With no rounding, the whole canvas is filled, not just the drawable bounds.
         if(mRoundEdgeSize == NO_ROUND_EDGE){
            canvas.drawColor(mColor);
         }
         else{
            //round edges!
            Paint painter = new Paint();
            //set the color
            painter.setColor(mColor);
            //set the style
            painter.setStyle(Paint.Style.FILL);
            this.drawRoundEdges(drawable, canvas, painter);
         }
      }

      @Override
      protected ColorApplier clone() {
         // The copy keeps only the color and state.
         return new SolidBgColorApplier(this.mColor, this.mState);
      }
   }

   public static class GradientBgColorApplier extends ColorApplier
   {

      public static final int ORIENTATION_VERTICAL = 0;
      public static final int ORIENTATION_HORIZONTAL = 1;
      public static final int ORIENTATION_DIAGONAL = 2;
      public static final int ORIENTATION_DIAGONAL2 = 3;
      public static final int ORIENTATION_RADIAL = 4;

      private int mOrientation;
      private int[] mColors;
      private float[] mPositions;

      public GradientBgColorApplier(int[] colors, float[] positions, int orientation, int state){
         super(state);
         this.mOrientation = orientation;
         this.mColors = colors;
         this.mPositions = positions;
      }

      @Override
      public void draw(Canvas canvas, Drawable drawable) {
         Rect bounds = drawable.getBounds();
         Shader gradient = null;
         // An orientation outside 0 to 4 leaves the shader null, and nothing is drawn.
         switch(this.mOrientation){
            case ORIENTATION_VERTICAL:
               //  This method creates a shader that draws a linear gradient along a line.
               gradient = new LinearGradient(0.0f, 0.0f, 0.0f, bounds.height(),mColors ,
                     mPositions, Shader.TileMode.CLAMP);
               break;

            case ORIENTATION_HORIZONTAL:
               //  This method creates a shader that draws a linear gradient along a line.
               gradient = new LinearGradient(0.0f, 0.0f, bounds.width(), 0.0f, mColors, mPositions,
                     Shader.TileMode.CLAMP);
               break;

            case ORIENTATION_DIAGONAL:
               //  This method creates a shader that draws a linear gradient along a line.
               gradient = new LinearGradient(0.0f, 0.0f, bounds.width(), bounds.height() , mColors, mPositions,
                     Shader.TileMode.CLAMP);
               break;

            case ORIENTATION_DIAGONAL2:
               //  This method creates a shader that draws a linear gradient along a line.
               gradient = new LinearGradient(0.0f, bounds.height(), bounds.width(), 0.0f, mColors, mPositions,
                     Shader.TileMode.CLAMP);
               break;

            case ORIENTATION_RADIAL:
               //  This method creates a shader that draws a radial gradient centered at (x, y).
               gradient = new RadialGradient(bounds.width()/2, bounds.height()/2, Math.max(bounds.height(), bounds.width()), mColors,
                     mPositions, Shader.TileMode.CLAMP);
               break;
         }

         if (gradient != null){
            Paint painter = new Paint();
            painter.setShader(gradient);
            if (mRoundEdgeSize == NO_ROUND_EDGE){
               canvas.drawPaint(painter);
            }else{
               this.drawRoundEdges(drawable, canvas, painter);
            }
         }
      }

      @Override
      protected ColorApplier clone() {
         return new GradientBgColorApplier(mColors, mPositions, this.mOrientation, this.mState);
      }
   }

   public static class BorderColorApplier extends ColorApplier{

      private static final int TOP_BORDER = 0;
      private static final int BOTTOM_BORDER = 1;
      private static final int RIGHT_BORDER = 2;
      private static final int LEFT_BORDER = 3;

      int[] mColors;
      float[] mWidths;
      Paint mPaint;
      Canvas mCanvas;

      public BorderColorApplier(int[] colors, float[] widths, int state){
         super(state);
         this.mColors = colors;
         this.mWidths = widths;
      }

      @Override
      public void draw(Canvas canvas, Drawable drawable) {
         mCanvas = canvas;
         Rect bounds = drawable.getBounds();
         mPaint = new Paint();
         mPaint.setStyle(Paint.Style.STROKE);

         // When rounding is on, only one outline is stroked, using the color and width of the
         // first side in top, bottom, right, left order whose width is not -1 (the side is set).
         if(mRoundEdgeSize != NO_ROUND_EDGE){

            //we draw the border around the edge of the view, and we color it the color and
            //size of the first border side that is set
            for(int i = 0; i < 4; i++){
               if(mWidths[i] != -1){
                  mPaint.setAntiAlias(true);
                  mPaint.setDither(false);
                  mPaint.setStrokeJoin(Paint.Join.ROUND);
                  mPaint.setStrokeCap(Paint.Cap.ROUND);
                  mPaint.setPathEffect(new CornerPathEffect(mWidths[i]));
                  mPaint.setColor(mColors[i]);
                  mPaint.setStrokeWidth(mWidths[i]);
                  mCanvas.drawRoundRect(new RectF(bounds), mRoundEdgeSize, mRoundEdgeSize, mPaint);
                  break; //break from the for loop
               }
            }
         }else{
            // Without rounding, each side is a separate line. A -1 width skips that side.
            this.setBorder(TOP_BORDER, 0, 0, bounds.width(), 0);
            this.setBorder(BOTTOM_BORDER, 0, bounds.height() , bounds.width(), bounds.height());
            this.setBorder(RIGHT_BORDER, bounds.width(), 0, bounds.width(), bounds.height());
            this.setBorder(LEFT_BORDER, 0, 0, 0, bounds.height());
         }


      }

      private void setBorder(int border, int startX, int startY, int stopX, int stopY) {
         if (mWidths[border] != -1){
            mPaint.setColor(mColors[border]);
            mPaint.setStrokeWidth(mWidths[border]);
            mCanvas.drawLine(startX, startY, stopX, stopY, mPaint);
         }
      }

      @Override
      protected ColorApplier clone() {
         return new BorderColorApplier(mColors, mWidths, this.mState);
      }
   }

   public static class TextColorApplier extends ColorApplier
   {
      private int mTextColor = -1;
      private float mBlur = -1;
      private int  mShadowColor = -1;
      private float mX = -1;
      private float mY = -1;
      private final int[] DEFAULT_STATE = new int[] {android.R.attr.state_enabled};
      private final int[] CLICKED_STATE = new int[] {android.R.attr.state_pressed};
      private final int[] SELECTED_STATE = new int[] {android.R.attr.state_selected};
      // Checked only while enabled, as in the background, so a disabled view keeps its disabled
      // color and reading back this state does not find the disabled one.
      private final int[] CHECKED_STATE = new int[] {android.R.attr.state_checked, android.R.attr.state_enabled};
      private final int[] DISABLED_STATE = new int[] {-android.R.attr.state_enabled};

      public TextColorApplier(int textColor, float blur, int shadowColor, float x, float y, int state){
         super(state);

         this.mTextColor = textColor;
         // A shadow radius of 0 makes setShadowLayer remove the shadow, so a near-zero radius
         // keeps a sharp, unblurred shadow.
         this.mBlur = blur == 0 ? 0.0001f : blur;
         this.mShadowColor = shadowColor;
         this.mX = x;
         this.mY = y;
      }

      @Override
      public void apply(View view){
         if(!(view instanceof TextView))
            return;

         TextView textView = (TextView)view;

         this.addStateColor(textView);

         // A value of -1 in x, y or blur means no shadow is applied.
         if(mX != -1 && mY != -1 && mBlur != -1){
            textView.setShadowLayer(this.mBlur, this.mX, this.mY, this.mShadowColor);
         }
      }

      /**
       * Rebuilds the text color list, replacing only this applier's state color and keeping the
       * others from the view's current list. A color of 0 counts as unset and is left out.
       */
      private void addStateColor(TextView textView){
         ColorStateList sl = textView.getTextColors();

         int enabled = mState == android.R.attr.state_enabled ? mTextColor : sl.getColorForState(DEFAULT_STATE, 0);
         int clicked = mState == android.R.attr.state_pressed ? mTextColor : sl.getColorForState(CLICKED_STATE, 0);
         int selected = mState == android.R.attr.state_selected ? mTextColor : sl.getColorForState(SELECTED_STATE, 0);
         int disabled = mState == android.R.attr.state_empty ? mTextColor : sl.getColorForState(DISABLED_STATE, 0);
         int checked = mState == android.R.attr.state_checked ? mTextColor : sl.getColorForState(CHECKED_STATE, 0);

         int count = 0;
         // The count has to match the number of entries filled below, or the arrays would hold
         // null specs.
         if (enabled != 0) count++;
         if (clicked != 0) count++;
         if (selected != 0) count++;
         if (disabled != 0) count++;
         if (checked != 0) count++;

         int[][] stateSpecs = new int[count][];
         int[] colors = new int[count];

         // ColorStateList uses the first spec that matches, so the order matters: selected before
         // pressed before checked before enabled. A pressed and enabled view therefore gets the
         // pressed color rather than the enabled one, and enabled comes last, as it matches any
         // enabled view.
         int i = 0;
         if (selected != 0){
            stateSpecs[i] = SELECTED_STATE;
            colors[i] = selected;
            i++;
         }
         if (clicked != 0){
            stateSpecs[i] = CLICKED_STATE;
            colors[i] = clicked;
            i++;
         }
         if (disabled != 0){
            stateSpecs[i] = DISABLED_STATE;
            colors[i] = disabled;
            i++;
         }
         if (checked != 0){
            stateSpecs[i] = CHECKED_STATE;
            colors[i] = checked;
            i++;
         }
         if (enabled != 0){
            stateSpecs[i] = DEFAULT_STATE;
            colors[i] = enabled;
         }

         sl = new ColorStateList(stateSpecs, colors);
         textView.setTextColor(sl);
      }

      @Override
      protected ColorApplier clone() {
         return new TextColorApplier(this.mTextColor, this.mBlur, this.mShadowColor,
                           this.mX, this.mY, this.mState);
      }
   }
   
   public static class IconColorApplier extends ColorApplier
   {
      private int mColor;
      
      public IconColorApplier(int color, int state){
         super(state);
         this.mColor = color;
      }

      @Override
      protected ColorApplier clone() {
         return new IconColorApplier(mColor, this.mState);
      }
      
      @Override
      public void apply(View view) {
         if(!(view instanceof ImageView))
            return;

         ImageView iv = (ImageView)view;
         iv.setColorFilter(mColor, PorterDuff.Mode.MULTIPLY);
      }
      
   }

}
