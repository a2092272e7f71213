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
        final int getStatusBar= statusbar;
        final double x1= x;
        final double y1= y;
        final String getTxtColor = txtColor;
        final String getbckColor = bckColor;
        final int speed= scroll_speed;
        final String rss=rssfeed;
        final String textStylefont=textStyle;

        final  double zonewidth1=zonewidth;
        final double zoneHeight1=zoneHeight;
                scrollText.post(new Runnable() {
                    @Override
                    public void run() {
                         double xLoc= x1 / 100.0;
                        int screenWidth=g_width;
                         double yLoc= y1 / 100.0;
                        int screenHeight=g_height;


                        //Add Status bar height in  screen height for calculation
                        double txtWidth= ((zonewidth1/100.0)*screenWidth);
                        double txtHeight = ((zoneHeight1 / 100.0)*(screenHeight + getStatusBar));
                        long width= Math.round(txtWidth);
                        long height= Math.round(txtHeight);
                        scrollText.setX(Math.round(xLoc * screenWidth));
                        scrollText.setY(Math.round(yLoc * (screenHeight+ getStatusBar)));

                        scrollText.setMinimumWidth(Math.round(width));

                        scrollText.setMinimumHeight(Math.round(height));

                        scrollText.setTextColor(Color.parseColor(getTxtColor));
                        scrollText.setBackgroundColor(Color.parseColor(getbckColor));
                        if (is_portrait) {
                            if(leftToRight){
                                scrollText.setTextSize((int)(zoneHeight1+1)*7);

                            }else{
                                scrollText.setTextSize((int)(zoneHeight1+1)*7);
                            }

                        }else{
                            if(leftToRight) {
                                scrollText.setTextSize((int) (zoneHeight1 + 1) * 4);

                            }else{
                                scrollText.setTextSize((int) (zoneHeight1 + 1) * 4);
                            }

                        }

                        SentryLogcatAdapter.e("speed", String.valueOf(speed));
                        if(Build.BRAND.equalsIgnoreCase("Amazon")){
                            scrollText.setPadding(5, 5, 5, 5);

                        }

                        scrollText.setText(rss);

                        Typeface tf = Typeface.SANS_SERIF;
                        if(textStylefont.equals("BOLD")){
                            scrollText.setTypeface(Typeface.create(tf, Typeface.BOLD));
                        }
                        if(textStylefont.equals("ITALIC")){
                            scrollText.setTypeface(Typeface.create(tf, Typeface.ITALIC));
                        }
                        if(textStylefont.equals("BOLD_ITALIC")){
                            scrollText.setTypeface(Typeface.create(tf, Typeface.BOLD_ITALIC));
                        }


                        if(textStylefont.equals("REGULAR")){
                            scrollText.setTypeface(Typeface.create(tf, Typeface.NORMAL));
                        }
                        if(textStylefont.equals("NORMAL")){
                            scrollText.setTypeface(Typeface.create(tf, Typeface.NORMAL));
                        }


                    }
                });


    }

}
