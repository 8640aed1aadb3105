/*
 * Tests that LayoutParser turns a nested colours JSON into appliers, and that
 * LayoutApplier.applyColors styles each view of a tree by its space-separated tag. A leaf's path
 * becomes a clr_ tag, so header.title becomes clr_header_title, and a round_edges_ tag sets corner
 * radii. Each test initialises Utils, installs a freshly parsed map on the singleton applier, tags
 * views with add(), applies the colours and checks the result by rendering views through pixel().
 */
package com.zalnovio.app.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.R.attr;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zalnovio.app.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayoutApplierTest {
   // As AppManager.createApp hands appLayout.colors: nested groups, leaves with a "type".
   private static final String COLORS = "{"
         + "'header':{"
         + " 'title':{'type':'text','data':{"
         + "  'default':{'color':'#112233','shadow':{'color':'#000000','x':'1','y':'2px','blur':'0'}},"
         + "  'clicked':{'color':'#445566'},'selected':{'color':'#778899'},'disabled':{'color':'#aabbcc'}}},"
         + " 'bg':{'type':'background','data':{"
         + "  'default':{'type':'solid','color':'#ff0000'},'clicked':{'type':'solid','color':'#00ff00'},"
         + "  'selected':{'type':'gradient','orientation':'horizontal',"
         + "   'color':[{'color':'#0000ff','location':0},{'color':'#ffffff','location':1}]},"
         + "  'disabled':{'type':'solid','color':'808080'}}}},"
         + "'list':{'item':{"
         + " 'border':{'type':'border','data':{'default':{'top':{'color':'#ff00ff','width':'3px'},'bottom':null}}},"
         + " 'icon':{'type':'icon','data':{'default':{'color':'#00ffff'}}}}}}";

   @Test
   public void parsedColorsApplyToTaggedViews() throws Exception {
      Context ctx = RuntimeEnvironment.getApplication();
      Utils.init(ctx);
      LayoutApplier applier = LayoutApplier.getInstance();
      applier.setColorAppliersMap(LayoutParser.getInstance().parse(new JSONObject(COLORS)));

      LinearLayout root = new LinearLayout(ctx);
      TextView title = add(root, new TextView(ctx), "clr_header_title");
      View bg = add(root, new View(ctx), "clr_header_bg");
      // One view can carry several tags. With round_edges_8_8_0_0 the top corners are rounded and
      // the bottom ones stay square, as the checks at (0,0) and (0,39) show.
      View rounded = add(root, new FrameLayout(ctx), "clr_header_bg clr_list_item_border round_edges_8_8_0_0");
      ImageView icon = add(root, new ImageView(ctx), "clr_list_item_icon");
      // The icon tag on a view that is not an ImageView is left without effect.
      add(root, new View(ctx), "clr_list_item_icon"); // not an image: left as it is
      RadioButton radio = add(root, new RadioButton(ctx), "clr_header_title");
      applier.applyColors(root);

      // text colour per state, and the shadow (x in dp, y in px, blur 0 kept as a sharp shadow)
      assertEquals(0xff112233, title.getTextColors().getColorForState(new int[] {attr.state_enabled}, 0));
      assertEquals(0xff445566, title.getTextColors().getColorForState(new int[] {attr.state_pressed, attr.state_enabled}, 0));
      assertEquals(0xff778899, title.getTextColors().getColorForState(new int[] {attr.state_selected, attr.state_enabled}, 0));
      title.setEnabled(false);
      assertEquals(0xffaabbcc, title.getCurrentTextColor());
      // The same text tag on a RadioButton shows that the checked state uses the selected colour.
      radio.setChecked(true); // a checked view takes the selected look
      assertEquals(0xff778899, radio.getCurrentTextColor());
      assertEquals(0xff000000, title.getShadowColor());
      assertEquals(Utils.UI.convertDpToPx(1), title.getShadowDx(), 0);
      assertEquals(2f, title.getShadowDy(), 0);
      // Blur 0 still gives a positive shadow radius, so the shadow is drawn sharp rather than
      // dropped.
      assertTrue(title.getShadowRadius() > 0);

      // the background follows the view's state
      assertEquals(0xffff0000, pixel(bg, 20, 5, 5));
      bg.setPressed(true);
      assertEquals(0xff00ff00, pixel(bg, 20, 5, 5));
      bg.setPressed(false);
      bg.setSelected(true);
      // The horizontal gradient runs from blue at the left edge, where red is below 32, to white
      // at the right edge, where red is above 200.
      int left = pixel(bg, 20, 0, 5);
      assertTrue(Color.blue(left) == 255 && Color.red(left) < 32 && Color.red(pixel(bg, 20, 19, 5)) > 200);
      bg.setSelected(false);
      bg.setEnabled(false);
      assertEquals(0xff808080, pixel(bg, 20, 5, 5));

      // round top corners, square bottom ones, the border over the fill
      assertEquals(0, pixel(rounded, 40, 0, 0));
      assertEquals(0xffff0000, pixel(rounded, 40, 0, 39));
      assertEquals(0xffff0000, pixel(rounded, 40, 20, 20));
      assertEquals(0xffff00ff, pixel(rounded, 40, 20, 0));

      // The icon colour is applied as a MULTIPLY colour filter.
      assertEquals(new PorterDuffColorFilter(0xff00ffff, PorterDuff.Mode.MULTIPLY), icon.getColorFilter());
      // The default background colour is read from the map by tag, and an unknown tag gives 0.
      assertEquals(0xffff0000, applier.getDefaultBgColorForTag("clr_header_bg"));
      assertEquals(0, applier.getDefaultBgColorForTag("clr_header_none"));
   }

   @Test
   public void whiteBordersAndShadowsAreDrawn() throws Exception {
      Context ctx = RuntimeEnvironment.getApplication();
      Utils.init(ctx);
      LayoutApplier applier = LayoutApplier.getInstance();
      // White borders and shadows must still be drawn. The 4px left border makes pixel (0,10)
      // white on both the square and the rounded view.
      applier.setColorAppliersMap(LayoutParser.getInstance().parse(new JSONObject("{'white':{"
            + "'txt':{'type':'text','data':{'default':{'color':'#000000','shadow':{'color':'#ffffff','x':'1px','y':'1px','blur':'1px'}}}},"
            + "'brdr':{'type':'border','data':{'default':{'left':{'color':'#ffffff','width':'4px'}}}}}}")));

      LinearLayout root = new LinearLayout(ctx);
      TextView text = add(root, new TextView(ctx), "clr_white_txt");
      View square = add(root, new View(ctx), "clr_white_brdr");
      View rounded = add(root, new View(ctx), "clr_white_brdr round_edges_4_4_4_4");
      applier.applyColors(root);

      assertEquals(0xffffffff, text.getShadowColor());
      assertEquals(0xffffffff, pixel(square, 20, 0, 10));
      assertEquals(0xffffffff, pixel(rounded, 20, 0, 10));
   }

   @Test
   public void aSecondPassPaintsTheSameBackground() throws Exception {
      Context ctx = RuntimeEnvironment.getApplication();
      Utils.init(ctx);
      LayoutApplier applier = LayoutApplier.getInstance();
      applier.setColorAppliersMap(LayoutParser.getInstance().parse(new JSONObject(
            "{'glass':{'type':'background','data':{'default':{'type':'solid','color':'#80ff0000'}}}}")));

      LinearLayout root = new LinearLayout(ctx);
      View glass = add(root, new View(ctx), "clr_glass");
      // The fill is half-transparent red (alpha 0x80). If a second pass stacked another layer, the
      // pixel would change, so an equal pixel shows the second pass replaces the background.
      applier.applyColors(root);
      int once = pixel(glass, 20, 5, 5);
      applier.applyColors(root);
      assertEquals(once, pixel(glass, 20, 5, 5));
   }

   /**
    * Sets the tag before adding the view and returns it with its own type, so the tests can assert
    * on it directly.
    */
   private static <T extends View> T add(LinearLayout root, T view, String tag) {
      view.setTag(tag);
      root.addView(view);
      return view;
   }

   /**
    * Lays the view out at size by size from the origin before drawing, since a view that was never
    * laid out has zero size. Returns the ARGB pixel at (x,y).
    */
   private static int pixel(View v, int size, int x, int y) {
      v.layout(0, 0, size, size);
      Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
      v.draw(new Canvas(b));
      return b.getPixel(x, y);
   }
}
