/*
 * Looks up strings, string arrays, colors, dimensions and PNG images in XML and image files under
 * the app's external cache directory, in place of packaged resources. Strings, colors, dimensions
 * and images try the override tree /new/res before /res, and strings and dimensions try a folder
 * qualified by country code or screen size class before the plain values folder. The constructor
 * fixes the locale and size class once, and every lookup builds its paths from them and extStore.
 * A missing file or key gives "", null or 0, and XML is parsed through
 * AppRatingHelper.getXMLDocument.
 */
package com.garvovel.dhvme;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ResourceLoader {
	enum ScreenType{small,normal,large,xlarge}
	/**
	 * Chosen once in the constructor; its enum name becomes the dimens folder suffix, for example
	 * values-large.
	 */
	private ScreenType screenType;
	private Configuration config;
	private Context context;
	/**
	 * Each lookup overwrites this with the stream it opened last, so it carries nothing from one
	 * call to the next.
	 */
	private InputStream inputStream;
	public File extStore;
	public Locale locale;
	
	public ResourceLoader(Context context)
	{
		this.context = context;
		extStore  = context.getExternalCacheDir();
		config = context.getResources().getConfiguration();
		// Only its country code is used, so en_US maps to folders such as values-US rather than
		// values-en.
		locale = config.locale;
		int layoutSize = context.getResources().getConfiguration().screenLayout;
		// The mask keeps only the size bits of screenLayout and drops other flags such as
		// long-screen and layout direction.
		layoutSize = layoutSize & Configuration.SCREENLAYOUT_SIZE_MASK;
		switch(layoutSize) 
	        {
	            case Configuration.SCREENLAYOUT_SIZE_SMALL:
	                screenType = ScreenType.small;
	                break;
	            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
	                screenType = ScreenType.normal;
	                break;
	            case Configuration.SCREENLAYOUT_SIZE_LARGE:
	                screenType = ScreenType.large;
	                break;
	            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
	                screenType = ScreenType.xlarge;
	                break;
	            // An undefined size class falls back to an estimate from screen height.
	            default:
	                screenType = getScreenType(context);
	        }
	}
	public ScreenType getScreenType(Context context) 
	{
	    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
	    // Height in dp is pixels divided by density: 1920 px at density 3.0 gives 640 dp, which is
	    // not below 640, so the result is large.
	    float dpHeight = metrics.heightPixels / metrics.density;
	    // The final normal is reached only when dpHeight is NaN, since any other value meets one
	    // of the comparisons.
	    return dpHeight < 470 ? ScreenType.small : dpHeight < 640 ? ScreenType.normal : dpHeight < 960 ? ScreenType.large : dpHeight >= 960 ? ScreenType.xlarge : ScreenType.normal;	
	}
	/**
	 * Searches /new/res/values-<country>, then /new/res/values, then /res/values-<country> (or
	 * /res/values when that file is absent), and finally /res/values again; the first element
	 * named key wins. A literal backslash-n in the text becomes the system line separator, so
	 * "a\nb" comes back as two lines. Returns "" when nothing matches.
	 */
	public String getString(String key)
	{
		Document document;
		// files under /new are checked before the ones under /res
		//lang
		try 
		{
			// A missing file ends this try with a FileNotFoundException, and the empty catch moves
			// on to the next location.
			inputStream = new FileInputStream(new File(extStore.getAbsolutePath() + "/new/res/values-" + locale.getCountry() + "/" + "strings.xml"));
			document = AppRatingHelper.getXMLDocument(inputStream);
			Element docEle = document.getDocumentElement();
			NodeList nl = docEle.getElementsByTagName("string");
			for (int i = 0; i < nl.getLength(); i++) 
			{
				Node node = nl.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) 
				{
					Element element = (Element) node;
					String name = element.getAttribute("name");
					if(name.equals(key))
					{
						return element.getTextContent().replace("\\n", System.getProperty("line.separator"));
					}
				}
			}
		} 
		catch (IOException e) {}
		try 
		{
			inputStream = new FileInputStream(new File(extStore.getAbsolutePath() + "/new/res/values/strings.xml"));
			document = AppRatingHelper.getXMLDocument(inputStream);
			Element docEle = document.getDocumentElement();
			NodeList nl = docEle.getElementsByTagName("string");
			for (int i = 0; i < nl.getLength(); i++) 
			{
				Node node = nl.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) 
				{
					Element element = (Element) node;
					String name = element.getAttribute("name");
					if(name.equals(key))
					{
						return element.getTextContent().replace("\\n", System.getProperty("line.separator"));
					}
				}
			}
		} 
		catch (IOException e) {}
		// The localized /res file is searched below; if it is missing, the default /res file is
		// loaded in its place, and if both are missing the result is "".
		try 
		{
			inputStream = new FileInputStream(new File(extStore.getAbsolutePath() + "/res/values-" + locale.getCountry() + "/" + "strings.xml"));
			document = AppRatingHelper.getXMLDocument(inputStream);
		} 
		catch (IOException e) 
		{
			try 
			{
				inputStream = new FileInputStream(new File(extStore.getAbsolutePath() + "/res/values/strings.xml"));
				document = AppRatingHelper.getXMLDocument(inputStream);
			} 
			catch (IOException oo) {return "";} 
		}//end catch	
		Element docEle = document.getDocumentElement();
		NodeList nl = docEle.getElementsByTagName("string");
		String find=null;
		for (int i = 0; i < nl.getLength(); i++) 
		{
			Node node = nl.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) 
			{
				Element element = (Element) node;
				String name = element.getAttribute("name");
				if(name.equals(key))
				{
					find = element.getTextContent().replace("\\n", System.getProperty("line.separator"));
					// Pushing i past the end stops the loop, keeping the first match.
					i=nl.getLength()+1;
				}
			}
		}
		// not found: look again in the default strings file
		if(find == null)
		{
			// If the localized file was missing, document already came from the default file, so
			// this pass rereads the same file and finds nothing new.
			try
			{
				inputStream = new FileInputStream(new File(extStore.getAbsolutePath() + "/res/values/strings.xml"));
				document = AppRatingHelper.getXMLDocument(inputStream);
				docEle = document.getDocumentElement();
				nl = docEle.getElementsByTagName("string");
			} 
			catch (IOException e) {return "";} 
			for (int i = 0; i < nl.getLength(); i++) 
			{
				Node node = nl.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) 
				{
					Element element = (Element) node;
					String name = element.getAttribute("name");
					if(name.equals(key))
					{
						return element.getTextContent().replace("\\n", System.getProperty("line.separator"));
					}
				}
			}
		}
		return find == null ? "" : find;
	}
	/**
	 * Reads only /res, never /new: the country folder, or the default one when that is missing.
	 * Every item element under the matching string-array is collected in order; if several arrays
	 * share the name, the last one wins because the loop keeps going. Returns null when no file or
	 * no array matches.
	 */
	public String[] getStringArray(String key)
	{
		String[] result = null;
		Document document;
		//lang
		try
		{
			inputStream = new FileInputStream(new File(extStore.getAbsolutePath() + "/res/values-" + locale.getCountry() + "/" + "strings.xml"));
			
			document = AppRatingHelper.getXMLDocument(inputStream);
		} 
		catch (IOException e) 
		{
			try 
			{
				inputStream = new FileInputStream(new File(extStore.getAbsolutePath() + "/res/values/strings.xml"));
				document = AppRatingHelper.getXMLDocument(inputStream);
			} 
			catch (IOException oo) {return result;} 
		}//end catch
		
		Element docEle = document.getDocumentElement();
		NodeList nl = docEle.getElementsByTagName("string-array");
		for (int i = 0; i < nl.getLength(); i++) 
		{
			Node node = nl.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) 
			{
				Element element = (Element) node;
				if(!element.getAttribute("name").equals(key))
				{
					continue;
				}
				// getElementsByTagName searches all descendants, so items nested deeper inside the
				// array are included too.
				NodeList nl2 = element.getElementsByTagName("item");
				result = new String[nl2.getLength()];
				
				for (int i3 = 0; i3 < nl2.getLength(); i3++) 
				{
					result[i3] = nl2.item(i3).getTextContent();
				}
			}
		}
		return result;
	}
	/**
	 * Reads /new/res/values/colors.xml, falling back to /res/values/colors.xml only when the first
	 * is missing, then searches /res/values again if the key was not found. No locale or size
	 * folder is tried here.
	 */
	public int getColor(String key)
	{
		int result = 0;
		Document document;
		try
		{
			inputStream = new FileInputStream(new File(extStore.getAbsolutePath() + "/new/res/values/colors.xml"));
			document = AppRatingHelper.getXMLDocument(inputStream);
		} 
		catch (IOException e) 
		{
			try 
			{
				inputStream = new FileInputStream(new File(extStore.getAbsolutePath() + "/res/values/colors.xml"));
				document = AppRatingHelper.getXMLDocument(inputStream);
			} 
			catch (FileNotFoundException oo){return 0;}
		}
		Element docEle = document.getDocumentElement();
		NodeList nl = docEle.getElementsByTagName("color");
		for (int i = 0; i < nl.getLength(); i++) 
		{
			Node node = nl.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) 
			{
				Element element = (Element) node;
				String name = element.getAttribute("name");
				if(name.equals(key))
				{
					// Color.parseColor takes forms such as #RRGGBB or #AARRGGBB and throws
					// IllegalArgumentException on text it cannot read, which this method does not
					// catch.
					return Color.parseColor(element.getTextContent());
				}
			}
		}
		// not found: look again in the default colors file
		try
		{
			inputStream = new FileInputStream(new File(extStore.getAbsolutePath() + "/res/values/colors.xml"));
			document = AppRatingHelper.getXMLDocument(inputStream);
		} 
		catch (FileNotFoundException e) {return 0;}
		docEle = document.getDocumentElement();
		nl = docEle.getElementsByTagName("color");
		for (int i = 0; i < nl.getLength(); i++) 
		{
			Node node = nl.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) 
			{
				Element element = (Element) node;
				String name = element.getAttribute("name");
				if(name.equals(key))
				{
					return Color.parseColor(element.getTextContent());
				}
			}
		}
		// 0 is also fully transparent black, so a caller cannot tell a missing color from that
		// value.
		return result;
	}
	/**
	 * Searches /new/res/values-<size>, then /new/res/values, then /res/values-<size> or, if that
	 * file is missing, /res/values. Unlike getString, a key absent from an existing /res size file
	 * is not looked up again in /res/values, and the result is 0.
	 */
	public int getDimens(String key)
	{
		int result = 0;
		Document document;
		//lang
		try 
		{
			inputStream = new FileInputStream(new File(extStore.getAbsolutePath() + "/new/res/values-" + screenType.toString()+ "/" + "dimens.xml"));
			document = AppRatingHelper.getXMLDocument(inputStream);
			Element docEle = document.getDocumentElement();
			NodeList nl = docEle.getElementsByTagName("dimen");
			for (int i = 0; i < nl.getLength(); i++) 
			{
				Node node = nl.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) 
				{
					Element element = (Element) node;
					String name = element.getAttribute("name");
					if(name.equals(key))
					{
						String dr = element.getTextContent();
						// Only the dp and sp suffixes are stripped before parsing: "16dp" gives
						// 16, while "12.5dp" or "10px" make Integer.parseInt throw
						// NumberFormatException.
						dr = dr.replace("dp", "");
						dr = dr.replace("sp", "");
						return Integer.parseInt(dr);
					}
				}
			}
		} 
		catch (IOException e) {}
		try 
		{
			inputStream = new FileInputStream(new File(extStore.getAbsolutePath() + "/new/res/values/dimens.xml"));
			document = AppRatingHelper.getXMLDocument(inputStream);
			Element docEle = document.getDocumentElement();
			NodeList nl = docEle.getElementsByTagName("dimen");
			for (int i = 0; i < nl.getLength(); i++) 
			{
				Node node = nl.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) 
				{
					Element element = (Element) node;
					String name = element.getAttribute("name");
					if(name.equals(key))
					{
						String dr = element.getTextContent();
						dr = dr.replace("dp", "");
						dr = dr.replace("sp", "");
						return Integer.parseInt(dr);
					}
				}
			}
		} 
		catch (IOException e) {}
		try 
		{
			inputStream = new FileInputStream(new File(extStore.getAbsolutePath() + "/res/values-" + screenType.toString()+ "/" + "dimens.xml"));
			document = AppRatingHelper.getXMLDocument(inputStream);
		} 
		catch (IOException e) 
		{
			try 
			{
				inputStream = new FileInputStream(new File(extStore.getAbsolutePath() + "/res/values/dimens.xml"));
				document = AppRatingHelper.getXMLDocument(inputStream);
			} 
			catch (IOException oo) {return 0;} 
		}//end catch
		Element docEle = document.getDocumentElement();
		NodeList nl = docEle.getElementsByTagName("dimen");
		for (int i = 0; i < nl.getLength(); i++) 
		{
			Node node = nl.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) 
			{
				Element element = (Element) node;
				String name = element.getAttribute("name");
				if(name.equals(key))
				{
					String dr = element.getTextContent();
					dr = dr.replace("dp", "");
					dr = dr.replace("sp", "");
					return Integer.parseInt(dr);
				}
			}
		}
		return result;
	}
	/**
	 * Converts the whole number from getDimens as dp, even when it was written in sp, so font
	 * scale is ignored. With 15 at density 1.33 the product 19.95 is truncated by the cast to 19.
	 */
	public int getDimensPx(String key)
	{
		int px=0;
		int dp = getDimens(key);
		Resources r = context.getResources();
		px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
		                dp,
		                r.getDisplayMetrics());
		return px;
	}
	/**
	 * A PNG under /new/res/drawable is used when that file exists; otherwise the /res/drawable one
	 * is decoded. key is the bare name, since .png is appended here. decodeFile returns null when
	 * the chosen file is missing or cannot be decoded.
	 */
	public Bitmap getBitmap(String key)
	{
		Bitmap result=null;
		File tst = new File(extStore.getAbsolutePath() + "/new/res/drawable/" + key + ".png");
		if(tst.exists())
		{
			result = BitmapFactory.decodeFile(extStore.getAbsolutePath() + "/new/res/drawable/" + key + ".png");
		}
		else
		{
			result = BitmapFactory.decodeFile(extStore.getAbsolutePath() + "/res/drawable/" + key + ".png");
		}
		return result;
	}
	/**
	 * Chooses the file as getBitmap does, but always returns a BitmapDrawable object, never null;
	 * a missing file yields a drawable without a bitmap.
	 */
	public Drawable getDrawable(String key)
	{
		Drawable result=null;
		File tst = new File(extStore.getAbsolutePath() + "/new/res/drawable/" + key + ".png");
		if(tst.exists())
		{
			result = new BitmapDrawable(context.getResources(),extStore.getAbsolutePath() + "/new/res/drawable/" + key + ".png");
		}
		else
		{
			result = new BitmapDrawable(context.getResources(),extStore.getAbsolutePath() + "/res/drawable/" + key + ".png");
		}
		return result;
	}
}
