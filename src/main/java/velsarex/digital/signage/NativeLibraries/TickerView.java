/*
 * Places, sizes and styles a scrolling text view inside a zone that is given as percentages of the
 * screen. All view changes are queued with post, so they run later on the view's UI thread rather
 * than inside startTicker. The caller passes the screen width, screen height and status bar
 * height. Vertical figures add the status bar height to the screen height, while horizontal
 * figures use the width alone. The constructor stores nothing, so each call depends only on its
 * arguments.
 */
package velsarex.digital.signage.NativeLibraries;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;

import io.sentry.android.core.SentryLogcatAdapter;

import velsarex.digital.signage.Velsarex;

public class TickerView {
    private String TAG = "velsarex";


    public TickerView(Velsarex velsarexRenderer, Context context) {
    }

    public void startTicker(double x,double y,String txtColor,String bckColor,int scroll_speed,String rssfeed,String textStyle,double zoneHeight,double zonewidth, final boolean leftToRight,final NativeRss scrollText, boolean is_portrait, int g_height, int g_width, int statusbar, float density ){
                scrollText.post(new Runnable() {
                    @Override
                    public void run() {
                         // x and y are percentages, so dividing by 100 gives a fraction of the
                         // screen; for example, x = 25 on a 1920-wide screen puts the view at 480.
                         double xLoc= x / 100.0;
                        int screenWidth=g_width;
                         double yLoc= y / 100.0;
                        int screenHeight=g_height;


                        //Add Status bar height in  screen height for calculation
                        double txtWidth= ((zonewidth/100.0)*screenWidth);
                        // Example: zoneHeight 10 with height 1080 and status bar 24 gives 0.1 *
                        // 1104 = 110.4, which rounds to 110.
                        double txtHeight = ((zoneHeight / 100.0)*(screenHeight + statusbar));
                        long width= Math.round(txtWidth);
                        long height= Math.round(txtHeight);
                        scrollText.setX(Math.round(xLoc * screenWidth));
                        scrollText.setY(Math.round(yLoc * (screenHeight+ statusbar)));

                        // Width and height are set only as minimums, so longer text or larger
                        // fonts can still make the view grow past the zone.
                        scrollText.setMinimumWidth(Math.round(width));

                        scrollText.setMinimumHeight(Math.round(height));

                        // Color.parseColor throws IllegalArgumentException on a string it cannot
                        // parse, and here that happens inside the posted runnable on the UI
                        // thread.
                        scrollText.setTextColor(Color.parseColor(txtColor));
                        scrollText.setBackgroundColor(Color.parseColor(bckColor));
                        // Text size depends only on zoneHeight and orientation, and the scroll
                        // direction gives the same result in both branches. The cast truncates
                        // zoneHeight + 1 before multiplying: zoneHeight 10.6 becomes 11, giving 77
                        // in portrait (times 7) and 44 in landscape (times 4).
                        if (is_portrait) {
                            if(leftToRight){
                                scrollText.setTextSize((int)(zoneHeight+1)*7);

                            }else{
                                scrollText.setTextSize((int)(zoneHeight+1)*7);
                            }

                        }else{
                            if(leftToRight) {
                                scrollText.setTextSize((int) (zoneHeight + 1) * 4);

                            }else{
                                scrollText.setTextSize((int) (zoneHeight + 1) * 4);
                            }

                        }

                        SentryLogcatAdapter.e("speed", String.valueOf(scroll_speed));
                        // Devices whose Build.BRAND matches this string, ignoring case, get 5 px
                        // of padding on every side.
                        if(Build.BRAND.equalsIgnoreCase("Amazon")){
                            scrollText.setPadding(5, 5, 5, 5);

                        }

                        scrollText.setText(rssfeed);

                        // Each style name picks a sans-serif variant, and REGULAR and NORMAL both
                        // mean Typeface.NORMAL. Matching is case-sensitive, any other value keeps
                        // the view's current typeface, and a null textStyle throws
                        // NullPointerException.
                        Typeface tf = Typeface.SANS_SERIF;
                        if(textStyle.equals("BOLD")){
                            scrollText.setTypeface(Typeface.create(tf, Typeface.BOLD));
                        }
                        if(textStyle.equals("ITALIC")){
                            scrollText.setTypeface(Typeface.create(tf, Typeface.ITALIC));
                        }
                        if(textStyle.equals("BOLD_ITALIC")){
                            scrollText.setTypeface(Typeface.create(tf, Typeface.BOLD_ITALIC));
                        }


                        if(textStyle.equals("REGULAR")){
                            scrollText.setTypeface(Typeface.create(tf, Typeface.NORMAL));
                        }
                        if(textStyle.equals("NORMAL")){
                            scrollText.setTypeface(Typeface.create(tf, Typeface.NORMAL));
                        }


                    }
                });


    }

}
