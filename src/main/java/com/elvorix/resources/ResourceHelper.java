/*
 * Looks up resources of one package by name at run time, turning each name into an id with
 * getIdentifier for the given type and loading it from the held Resources. It also downsamples
 * bitmaps while decoding and builds Animation objects by walking anim XML itself. An unknown name
 * yields id 0, and the methods that load by that id then throw, except getString, which falls back
 * to the key. release drops the Resources, so any later lookup throws a NullPointerException.
 */
package com.elvorix.resources;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.elvorix.util.Log2;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class ResourceHelper {
	
	private Resources resources;
	private String packageName;
	private ClassLoader classLoader;
	
	public ResourceHelper(Resources resources, ClassLoader classLoader, String packageName){
		this.resources = resources;
		this.packageName = packageName;
		this.classLoader = classLoader;
	}
	
	/**
	 * Picks the smaller of the rounded height and width ratios; a 2000x1000 image asked for
	 * 500x500 gives 2 for height and 4 for width, so 2. An image that already fits gives 1.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
			
	    	final int height = options.outHeight;
	    	final int width = options.outWidth;
	    	int inSampleSize = 1;
	    	
	    	if (height > reqHeight || width > reqWidth) {
	        // Calculate ratios of height and width to requested height and width
	        	final int heightRatio = Math.round((float) height / (float) reqHeight);
	        	final int widthRatio = Math.round((float) width / (float) reqWidth);		
	        	inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;		
	    	}
	    	return inSampleSize;
		}
	
	/**
	 * Decodes twice: the first pass only fills outWidth and outHeight without allocating pixels,
	 * the second decodes with a sample size from the same ratio rule as calculateInSampleSize.
	 */
	public static Bitmap decodeSampledBitmap(Resources res, int resId, int reqWidth, int reqHeight) {
			
		// First decode with inJustDecodeBounds=true to check dimensions
	    final BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeResource(res, resId, options);
	    
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;
	    
	    if (height > reqHeight || width > reqWidth) {
	    // Calculate ratios of height and width to requested height and width
	        final int heightRatio = Math.round((float) height / (float) reqHeight);
	        final int widthRatio = Math.round((float) width / (float) reqWidth);
	        inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
	    }
	    options.inSampleSize = inSampleSize;
	    options.inJustDecodeBounds = false;
	    return BitmapFactory.decodeResource(res, resId, options);

	}
	
	/**
	 * Reads events until the end tag of the element it started in, or end of document, and returns
	 * the last animation built at this level. A set recurses to fill the new AnimationSet with its
	 * children. attrs views the same parser, so each constructor reads the attributes of the
	 * current tag. An unknown tag throws a RuntimeException that loadAnimation does not catch.
	 */
	private Animation parseAnimation(Context context, XmlPullParser parser, AnimationSet parent, AttributeSet attrs) throws IOException, XmlPullParserException {
		
		int depth = parser.getDepth();
		Animation temp = null;
	
		do {
			int type = parser.next();
	    	// A depth at or below the starting one means the enclosing element has closed.
	    	if ((type == XmlPullParser.END_TAG && parser.getDepth() <= depth) || type == XmlPullParser.END_DOCUMENT) {
	            return temp;
	    	}
	    	if (type != XmlPullParser.START_TAG) {
	    		continue;
	    	}
	    	
	    	String name = parser.getName();
	    	if (name.equals("set")) {
	    		temp = new AnimationSet(context, attrs);
	    		// 递归
	            parseAnimation(context, parser, (AnimationSet) temp, attrs);
	        } else if (name.equals("alpha")) {
	            temp = new AlphaAnimation(context, attrs);
	        } else if (name.equals("scale")) {
	            temp = new ScaleAnimation(context, attrs);
	        } else if (name.equals("rotate")) {
	            temp = new RotateAnimation(context, attrs);
	        } else if (name.equals("translate")) {
	            temp = new TranslateAnimation(context, attrs);
			} else {
				throw new RuntimeException("Unknown animation name: " + parser.getName());
			}
	     
	    	// parent is null only in the outermost call, where the result is returned instead.
	    	if (parent != null) {
	         	parent.addAnimation(temp);
	     	}
	   
	    } while (true) ;
	 }

    public final int getLayoutId(String name) {
        return resources.getIdentifier(name, "layout", packageName);
    }

    public final Resources getResources() {
        return resources;
    }

    public final View inflateLayout(Context context, String layoutName) {
        // The parser is closed whether inflation succeeds or throws; with a null root the view
        // comes back without a parent.
        XmlResourceParser parser = this.resources.getLayout(this.resources.getIdentifier(layoutName, "layout", this.packageName));
        try {
            return ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(parser, null);
        } finally {
            parser.close();
        }
    }

	public final View findViewByName(View view, String name){
		return view.findViewById(resources.getIdentifier(name, "id", packageName));
	}

	public final int getViewId(String viewId) {
		return resources.getIdentifier(viewId, "id", packageName);
	}
	
	public final Animation loadAnimation(Context context, String resName) {
		
        Animation animation;
		int resId = resources.getIdentifier(resName, "anim", packageName);
        XmlResourceParser parser = resources.getAnimation(resId);
        AttributeSet attrs = Xml.asAttributeSet(parser);
        
        try {
            // Parse and read errors give null, but the RuntimeException for an unknown tag
            // propagates; the parser is closed on every path.
            animation = parseAnimation(context, parser, null, attrs);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            animation = null;
        } catch (IOException e) {
            e.printStackTrace();
            animation = null;
		} finally {
            parser.close();
        }
        return animation;
    }

	public final String getPackageName() {
		return packageName;
	}

	public final int getDrawableId(String name) {
		return resources.getIdentifier(name, "drawable", packageName);
	}
	
	public final ClassLoader getClassLoader() {
		return classLoader;
	}
	
	public final Drawable getDrawable(String resName) {
		// API 21 and up take a theme argument, passed as null here; older versions use the
		// one-argument call.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			return resources.getDrawable(resources.getIdentifier(resName, "drawable", packageName), null);
		}else{
			return resources.getDrawable(resources.getIdentifier(resName, "drawable", packageName));
		}
	}

	public final void release(){
		resources = null;
		classLoader = null;
	}

	public final int getStringId(String resName) {
		return resources.getIdentifier(resName, "string", packageName);
	}

    /**
     * A missing string logs an error and returns the key itself, or an empty string when the key
     * is null.
     */
    public final String getString(String key) {
        String result = "";
        try{
            result = resources.getString(resources.getIdentifier(key, "string", packageName));

        }catch(Exception e){
            e.printStackTrace();
            Log2.error("get string failed! with key:" + key );
            if(key == null){
                return "";
            }
            return key;
        }
        return result;
    }

    public final int getAnimId(String name) {
		return resources.getIdentifier(name, "anim", packageName);
	}

	/**
	 * Returns the open parser, which the caller then owns and should close, as loadAnimation does
	 * with its own.
	 */
	public final XmlPullParser getAnimation(String resName) {
		int id = resources.getIdentifier(resName, "anim", packageName);
		return resources.getAnimation(id);
	}

	public final int getColorId(String name) {
		return resources.getIdentifier(name, "color", packageName);
	}

	public final int getColor(String name) {
		return resources.getColor(resources.getIdentifier(name, "color", packageName));
	}

	public final int getDimenId(String name) {
		return resources.getIdentifier(name, "dimen", packageName);
	}

	public final float getDimension(String name) {
		return resources.getDimension(resources.getIdentifier(name, "dimen", packageName));
	}
}
