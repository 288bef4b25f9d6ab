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

/**
 * Reads strings, colors, dimensions and images from XML and PNG files under the external cache
 * directory. Most lookups prefer a /new/res tree over the /res tree, so a file under /new
 * overrides the base set one key at a time.
 */
public class ResourceLoader {
	enum ScreenType{small,normal,large,xlarge}
	private ScreenType screenType;
	private Configuration config;
	private Context context;
	private InputStream inputStream;
	public File extStore;
	public Locale locale;
	
	public ResourceLoader(Context context)
	{
		this.context = context;
		// getExternalCacheDir returns null when shared storage is unavailable. Every lookup builds
		// its path from extStore and needs it to be non-null.
		extStore  = context.getExternalCacheDir();
		int is1 = 381430 - 78;
		config = context.getResources().getConfiguration();
		double cocos911 = Math.tan((double)151)*43+Math.cos((double)151);
		// Only the country part selects a folder, so en_US looks in values-US, not values-en.
		locale = config.locale;
		double ranran911 = 86*Math.random()+Math.random()*Math.random();
		int layoutSize = context.getResources().getConfiguration().screenLayout;
		int layout = 820;
		int ang70 = layout + 70;
		// screenLayout also packs long-screen and layout direction bits; the mask keeps just the
		// size class.
		layoutSize = layoutSize & Configuration.SCREENLAYOUT_SIZE_MASK;
		double cosfang70 = 65+Math.cos((double)95);
		double tangcosfang1 = cosfang70*Math.sin((double)95);
		switch(layoutSize) 
	        {
	            case Configuration.SCREENLAYOUT_SIZE_SMALL:
	                screenType = ScreenType.small;
	                int shash2 = 228 + 3;
	                break;
	            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
	                screenType = ScreenType.normal;
	                shash2 = 5280 + 89;
	                break;
	            case Configuration.SCREENLAYOUT_SIZE_LARGE:
	                screenType = ScreenType.large;
	                shash2 = 6072 + 78;
	                break;
	            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
	                double skin8762=Math.sin((Double)293.0);
	                double tg8845=skin8762+Math.cos((Double)293.0);
	                screenType = ScreenType.xlarge;
	                break;
	            default:
	                // An undefined size class falls back to measuring the screen height.
	                screenType = getScreenType(context);
	        }
	}
	/**
	 * Classifies by height in dp: below 470 is small, below 640 normal, below 960 large, otherwise
	 * xlarge. For example, 1920 px at density 3.0 is 640 dp, so large. The final normal branch is
	 * reached only when dpHeight is NaN.
	 */
	public ScreenType getScreenType(Context context) 
	{
	    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
	    float dpHeight = metrics.heightPixels / metrics.density;
	    double ttg83347=Math.sin((Double)(double)61.0)+Math.cos((double)61);
	    return dpHeight < 470 ? ScreenType.small : dpHeight < 640 ? ScreenType.normal : dpHeight < 960 ? ScreenType.large : dpHeight >= 960 ? ScreenType.xlarge : ScreenType.normal;	
	}
	/**
	 * Looks up a string by name in this order: /new/res/values-COUNTRY, /new/res/values,
	 * /res/values-COUNTRY (or /res/values when that file is missing), then /res/values again. A
	 * file that cannot be opened is skipped. Returns an empty string when no file has the key or
	 * neither /res file opens.
	 */
	public String getString(String key)
	{
		Document document;
		// files under /new are checked before the ones under /res
		//lang
		try 
		{
			inputStream = new FileInputStream(new File(extStore.getAbsolutePath() + "/new/res/values-" + locale.getCountry() + "/" + "strings.xml"));
			int hh2333m = 359382 - 46;
			document = AppRatingHelper.getXMLDocument(inputStream);
			double tttg393882=(Math.cos((Double)219.0)+12)*Math.sin((double)219);
			Element docEle = document.getDocumentElement();
			double trtg9183=Math.random()*39+Math.random()*Math.random();
			NodeList nl = docEle.getElementsByTagName("string");
			int ac01=8918+22;
			for (int i = 0; i < nl.getLength(); i++) 
			{
				Node node = nl.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) 
				{
					Element element = (Element) node;
					String name = element.getAttribute("name");
					int cd2=324+4;
					if(name.equals(key))
					{
						// The first element with the name wins. The two characters backslash and n
						// in the text become the platform line separator.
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
			int hg6555=2588+96;
			Element docEle = document.getDocumentElement();
			double ete3=(Math.cos((double)135)+47)*Math.sin((double)135);
			NodeList nl = docEle.getElementsByTagName("string");
			double ges6=Math.sin((Double)(double)229)+Math.cos((double)229);
			for (int i = 0; i < nl.getLength(); i++) 
			{
				Node node = nl.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) 
				{
					Element element = (Element) node;
					String name = element.getAttribute("name");
					int gz738 = 45672-80;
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
			inputStream = new FileInputStream(new File(extStore.getAbsolutePath() + "/res/values-" + locale.getCountry() + "/" + "strings.xml"));
			document = AppRatingHelper.getXMLDocument(inputStream);
			double sksk88377=(Math.cos((double)186)+4)*Math.sin((double)186);
		} 
		catch (IOException e) 
		{
			try 
			{
				inputStream = new FileInputStream(new File(extStore.getAbsolutePath() + "/res/values/strings.xml"));
				document = AppRatingHelper.getXMLDocument(inputStream);
				double nbb167576=(Math.cos((double)30)+70)*Math.sin((double)30);
			} 
			catch (IOException oo) {return "";} 
		}//end catch	
		Element docEle = document.getDocumentElement();
		double na66=(Math.cos((double)23)+23)*Math.sin((double)23);
		NodeList nl = docEle.getElementsByTagName("string");
		String find=null;
		for (int i = 0; i < nl.getLength(); i++) 
		{
			Node node = nl.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) 
			{
				Element element = (Element) node;
				String name = element.getAttribute("name");
				double dd7723=Math.sin((Double)(double)250)+Math.cos((double)250);
				if(name.equals(key))
				{
					find = element.getTextContent().replace("\\n", System.getProperty("line.separator"));
					// Pushes i past the end so the loop stops at the first match.
					i=nl.getLength()+1;
				}
			}
		}
		// not found: look again in the default strings file
		if(find == null)
		{
			try
			{
				inputStream = new FileInputStream(new File(extStore.getAbsolutePath() + "/res/values/strings.xml"));
				int zs3859324=229528-86;
				document = AppRatingHelper.getXMLDocument(inputStream);
				double oos18739=Math.random()*15+Math.random()*Math.random();
				docEle = document.getDocumentElement();
				double ooi7837=Math.random()*(Math.log((double)14)+32*Math.sin((double)77))+Math.cos((double)131);
				nl = docEle.getElementsByTagName("string");
				double boi097765=Math.random()*49+Math.random()*Math.random();
			} 
			catch (IOException e) {return "";} 
			for (int i = 0; i < nl.getLength(); i++) 
			{
				Node node = nl.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) 
				{
					Element element = (Element) node;
					String name = element.getAttribute("name");
					double nooi636=Math.random()*7+Math.random()*Math.random();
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
	 * Reads only the /res tree, the country folder first, else /res/values; /new is never
	 * consulted. Returns null when neither file opens or no array has the name. If several arrays
	 * share the name, the last one wins, because the loop keeps going.
	 */
	public String[] getStringArray(String key)
	{
		String[] result = null;
		double hbg2762=Math.random()*(Math.log((double)84)+81*Math.sin((double)10))+Math.cos((double)158);
		Document document;
		//lang
		try
		{
			inputStream = new FileInputStream(new File(extStore.getAbsolutePath() + "/res/values-" + locale.getCountry() + "/" + "strings.xml"));
			int zk4647=2922+51;
			
			document = AppRatingHelper.getXMLDocument(inputStream);
			double btb728283=Math.random()*(Math.log((double)83)+47*Math.sin((double)1))+Math.cos((double)86);
		} 
		catch (IOException e) 
		{
			try 
			{
				inputStream = new FileInputStream(new File(extStore.getAbsolutePath() + "/res/values/strings.xml"));
				document = AppRatingHelper.getXMLDocument(inputStream);
				double bsbs28734=Math.random()*(Math.log((double)41)+6*Math.sin((double)58))+Math.cos((double)290);
			} 
			catch (IOException oo) {return result;} 
		}//end catch
		
		Element docEle = document.getDocumentElement();
		double hre6667776=Math.cos((Double)(double)80)+Math.sin((double)80);
		NodeList nl = docEle.getElementsByTagName("string-array");
		double bwwnb92098=Math.random()*(Math.log((double)3)+74*Math.sin((double)24))+Math.cos((double)305);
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
				// Collects item elements at any depth below the array, in document order. An array
				// with no items gives a zero-length result.
				NodeList nl2 = element.getElementsByTagName("item");
				double bgbgb27872=(Math.cos((double)308)+44)*Math.sin((double)308);
				result = new String[nl2.getLength()];
				
				int i1 = 466;
				int i2 = i1 + 41;
				for (int i3 = 0; i3 < nl2.getLength(); i3++) 
				{
					result[i3] = nl2.item(i3).getTextContent();
				}
			}
		}
		return result;
	}
	/**
	 * Prefers /new/res/values/colors.xml, then looks in /res/values/colors.xml if the key is
	 * absent. Returns 0 when the key is not found, which is the same int as a transparent black
	 * color.
	 */
	public int getColor(String key)
	{
		int result = 0;
		Document document;
		try
		{
			inputStream = new FileInputStream(new File(extStore.getAbsolutePath() + "/new/res/values/colors.xml"));
			double jt34499221=(Math.cos((double)143)+81)*Math.sin((double)143);
			document = AppRatingHelper.getXMLDocument(inputStream);
			int dd82=2630+92;
		} 
		catch (IOException e) 
		{
			try 
			{
				inputStream = new FileInputStream(new File(extStore.getAbsolutePath() + "/res/values/colors.xml"));
				double tt289=Math.cos((double)290)+Math.sin((double)290);
				document = AppRatingHelper.getXMLDocument(inputStream);
			} 
			catch (FileNotFoundException oo){return 0;}
		}
		Element docEle = document.getDocumentElement();
		int io01=1693+21;
		NodeList nl = docEle.getElementsByTagName("color");
		double asdfd912=Math.random()*(Math.log((double)77)+9*Math.sin((double)2))+Math.cos((double)300);
		for (int i = 0; i < nl.getLength(); i++) 
		{
			Node node = nl.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) 
			{
				Element element = (Element) node;
				String name = element.getAttribute("name");
				double bhgn636=(Math.cos((double)85)+31)*Math.sin((double)85);
				if(name.equals(key))
				{
					// parseColor accepts forms such as #RRGGBB and #AARRGGBB and throws
					// IllegalArgumentException on text it cannot parse.
					return Color.parseColor(element.getTextContent());
				}
			}
		}
		// not found: look again in the default colors file
		try
		{
			inputStream = new FileInputStream(new File(extStore.getAbsolutePath() + "/res/values/colors.xml"));
			double pwoo17638=(Math.cos((double)130)+36)*Math.sin((double)130);
			document = AppRatingHelper.getXMLDocument(inputStream);
			double rewr1822212=(Math.cos((Double)(double)79)+46)*Math.sin((double)79);
		} 
		catch (FileNotFoundException e) {return 0;}
		docEle = document.getDocumentElement();
		int tw88722=1815+55;
		nl = docEle.getElementsByTagName("color");
		double bb829=Math.random()*99+Math.random()*Math.random();
		for (int i = 0; i < nl.getLength(); i++) 
		{
			Node node = nl.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) 
			{
				Element element = (Element) node;
				String name = element.getAttribute("name");
				double dsergn454=Math.random()*16+Math.random()*Math.random();
				if(name.equals(key))
				{
					return Color.parseColor(element.getTextContent());
				}
			}
		}
		return result;
	}
	/**
	 * Order: /new/res/values-SIZE, /new/res/values, then /res/values-SIZE, or /res/values only
	 * when that file is missing. Unlike getString there is no second pass: if /res/values-SIZE
	 * exists but lacks the key, the result is 0. SIZE is the enum name, as in values-large.
	 */
	public int getDimens(String key)
	{
		int result = 0;
		Document document;
		//lang
		try 
		{
			inputStream = new FileInputStream(new File(extStore.getAbsolutePath() + "/new/res/values-" + screenType.toString()+ "/" + "dimens.xml"));
			double ed19=62+Math.sin((double)315)*Math.cos((double)315)+72+Math.tan((double)315);
			document = AppRatingHelper.getXMLDocument(inputStream);
			double hs328=88+30+Math.sin((double)315)*Math.cos((double)315)+Math.tan((double)315);
			Element docEle = document.getDocumentElement();
			NodeList nl = docEle.getElementsByTagName("dimen");
			double ddd8542=96*Math.tan((Double)(double)154)+Math.cos((double)154);
			for (int i = 0; i < nl.getLength(); i++) 
			{
				Node node = nl.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) 
				{
					Element element = (Element) node;
					String name = element.getAttribute("name");
					double hh627=Math.sin((double)8)+Math.cos((double)8);
					if(name.equals(key))
					{
						// Every dp and sp is removed, and the rest must be a plain integer. "16dp"
						// gives 16, while "16.5dp", "16px" or surrounding spaces make parseInt
						// throw NumberFormatException.
						String dr = element.getTextContent();
						dr = dr.replace("dp", "");
						double hh6782312=40*Math.tan((double)161)+Math.cos((double)161);
						dr = dr.replace("sp", "");
						int t1772=1577+15;
						return Integer.parseInt(dr);
					}
				}
			}
		} 
		catch (IOException e) {}
		try 
		{
			inputStream = new FileInputStream(new File(extStore.getAbsolutePath() + "/new/res/values/dimens.xml"));
			double hh7392=54*Math.random()+Math.random()*Math.random();
			document = AppRatingHelper.getXMLDocument(inputStream);
			double ggg8772=Math.sin((double)101)+Math.cos((double)101);
			Element docEle = document.getDocumentElement();
			NodeList nl = docEle.getElementsByTagName("dimen");
			for (int i = 0; i < nl.getLength(); i++) 
			{
				Node node = nl.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) 
				{
					Element element = (Element) node;
					String name = element.getAttribute("name");
					double hh772233=Math.sin((double)112)*Math.cos((double)112)+95+Math.tan((double)112)+25;
					if(name.equals(key))
					{
						String dr = element.getTextContent();
						dr = dr.replace("dp", "");
						int bh547=4851+51;
						dr = dr.replace("sp", "");
						double aa617=Math.sin((double)223)+Math.cos((double)223);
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
			double ss618=Math.random()*45+Math.random()*Math.random();
		} 
		catch (IOException e) 
		{
			try 
			{
				inputStream = new FileInputStream(new File(extStore.getAbsolutePath() + "/res/values/dimens.xml"));
				document = AppRatingHelper.getXMLDocument(inputStream);
				double nn828=(Math.cos((Double)(double)96)+50)*Math.sin((double)96);
			} 
			catch (IOException oo) {return 0;} 
		}//end catch
		Element docEle = document.getDocumentElement();
		int aq162716=81048-19;
		NodeList nl = docEle.getElementsByTagName("dimen");
		int bhb53437=9072-4;
		for (int i = 0; i < nl.getLength(); i++) 
		{
			Node node = nl.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) 
			{
				Element element = (Element) node;
				String name = element.getAttribute("name");
				bhb53437=7289+68;
				if(name.equals(key))
				{
					String dr = element.getTextContent();
					dr = dr.replace("dp", "");
					bhb53437=2185+3;
					dr = dr.replace("sp", "");
					double aq8362=Math.sin((double)169)*Math.cos((double)169)+38+Math.tan((double)169)+23;
					return Integer.parseInt(dr);
				}
			}
		}
		return result;
	}
	/**
	 * Treats the stored number as dp even when the file used sp. The cast truncates: 16 at density
	 * 1.5 gives 24 px, and 15 at density 1.33 gives 19.95, so 19.
	 */
	public int getDimensPx(String key)
	{
		int px=0;
		int dp = getDimens(key);
		Resources r = context.getResources();
		double trtr88=Math.sin((double)277)*Math.cos((double)277)+89+Math.tan((double)277)+88;
		px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
		                dp,
		                r.getDisplayMetrics());
		int rrr=2394+68;
		return px;
	}
	public Bitmap getBitmap(String key)
	{
		Bitmap result=null;
		// The key is a bare name and .png is appended. A file under /new overrides the one under
		// /res.
		File tst = new File(extStore.getAbsolutePath() + "/new/res/drawable/" + key + ".png");
		if(tst.exists())
		{
			result = BitmapFactory.decodeFile(extStore.getAbsolutePath() + "/new/res/drawable/" + key + ".png");
		}
		else
		{
			// decodeFile returns null when the file is missing or cannot be decoded, so callers
			// get null in that case.
			result = BitmapFactory.decodeFile(extStore.getAbsolutePath() + "/res/drawable/" + key + ".png");
		}
		return result;
	}
	public Drawable getDrawable(String key)
	{
		Drawable result=null;
		// Uses the same /new-over-/res choice as getBitmap.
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
