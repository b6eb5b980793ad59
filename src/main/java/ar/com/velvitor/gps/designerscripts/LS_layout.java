/*
 * Runs the general designer layout step: sets the layout builder's scale rate to 0.3, then scales
 * the views held in points.
 */
package ar.com.velvitor.gps.designerscripts;

public class LS_layout 
{
public static void LS_general(anywheresoftware.b4a.BA ba, android.view.View rootPanel,anywheresoftware.b4a.keywords.LayoutValues originalSize,java.util.Map designerProperties,java.util.Map<String, anywheresoftware.b4a.keywords.LayoutBuilder.ViewWrapperAndAnchor> points,int width, int height, float activityScale) throws Exception{
    anywheresoftware.b4a.keywords.LayoutBuilder.setScaleRate(0.3);
anywheresoftware.b4a.keywords.LayoutBuilder.scaleAll(points);
}
}
