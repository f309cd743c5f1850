/*
 * Static Android helpers that look up a class named in the app's manifest metadata, save and read
 * three fixed text files in the root of external storage, show and dismiss one shared spinner
 * dialog, and delete all three files before closing the current activity. Each file has its own
 * save and read pair. The dialog lives in a static field, so only the dialog from the latest
 * createDialog can be dismissed through closeDialog.
 */
package name.wwd.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class LhzUtil
{
	/**
	 * Set by createDialog and reset to null by closeDialog.
	 */
	public static ProgressDialog mypDialog = null;
	/**
	 * Reads the manifest meta-data value stored under the given key and loads the class with that
	 * name. Returns null when the package lookup or class loading fails.
	 */
	public static Class<?> getInterfaceActivityClz(Context mContext, String name)
	{
		Class<?> interfaceActivityClz = null;
		try
		{

			ApplicationInfo appInfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = appInfo.metaData;
			String interfaceActivityClzName = bundle.getString(name);

			interfaceActivityClz = Class.forName(interfaceActivityClzName);

			System.out.println("interfaceActivityClz:" + interfaceActivityClz);
		} catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		} catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}

		return interfaceActivityClz;
	}

	public static boolean saveTxt(String contents)
	{
		boolean saved = false;
		// Writes only when external storage is MEDIA_MOUNTED; otherwise it returns false without
		// touching the file.
		if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
		{
			String path= Environment.getExternalStorageDirectory()+File.separator+"erzhan.txt";
			File f=new File(path);
			try
			{			
					// Replaces the whole file with the text, using the platform's default charset.
					FileUtils.writeStringToFile(f,contents);			
				saved = true;
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return saved;
	}
	/**
	 * Same steps as saveTxt, but it writes erzhanold.txt.
	 */
	public static boolean saveoldTxt(String contents)
	{
		boolean saved = false;
		if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
		{
			String path= Environment.getExternalStorageDirectory()+File.separator+"erzhanold.txt";
			File f=new File(path);
			try
			{			
					FileUtils.writeStringToFile(f,contents);			
				saved = true;
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return saved;
	}
	/**
	 * Does not check mount state. A missing or unreadable file raises IOException, which is
	 * caught, so the method returns null.
	 */
	public static String readTxt()
	{
		String path= Environment.getExternalStorageDirectory()+File.separator+"erzhan.txt";
		File f=new File(path);
		String contents = null;
		try
		{
				contents= FileUtils.readFileToString(f);			
			Log.e("Contents", "Contents of file: " + contents);
		} catch (IOException e1)
		{
			e1.printStackTrace();
		}
		return contents;
	}
	/**
	 * Counterpart of readTxt for erzhanold.txt; it also returns null on failure.
	 */
	public static String readOldTxt()
	{
		String path= Environment.getExternalStorageDirectory()+File.separator+"erzhanold.txt";
		File f=new File(path);
		String contents = null;
		try
		{
				contents= FileUtils.readFileToString(f);			
			Log.e("Contents", "Contents of file: " + contents);
		} catch (IOException e1)
		{
			e1.printStackTrace();
		}
		return contents;
	}
	/**
	 * Same steps as saveTxt, but it writes erzhanserver.txt.
	 */
	public static boolean saveserverTxt(String contents)
	{
		boolean saved = false;
		if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
		{
			String path= Environment.getExternalStorageDirectory()+File.separator+"erzhanserver.txt";
			File f=new File(path);
			try
			{			
					FileUtils.writeStringToFile(f,contents);			
				saved = true;
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return saved;
	}
	/**
	 * Counterpart of readTxt for erzhanserver.txt.
	 */
	public static String readserverTxt()
	{
		String path= Environment.getExternalStorageDirectory()+File.separator+"erzhanserver.txt";
		File f=new File(path);
		String contents = null;
		try
		{
				contents= FileUtils.readFileToString(f);			
			Log.e("Contents", "Contents of file: " + contents);
		} catch (IOException e1)
		{
			e1.printStackTrace();
		}
		return contents;
	}

	/**
	 * 生成进度条等待界面
	 * 
	 * @param myContext
	 */
	public static void createDialog(Context myContext,String loadstr)
	{
		// Overwrites the shared reference, so an earlier dialog can no longer be reached by
		// closeDialog.
		mypDialog = new ProgressDialog(myContext);
		mypDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mypDialog.setMessage(loadstr + "");
		mypDialog.setIndeterminate(false);
		mypDialog.setCancelable(false);

		mypDialog.show();

	}

	/**
	 * 关闭界面
	 */
	public static void closeDialog()
	{
		if (mypDialog != null)
		{
			mypDialog.dismiss();
			// Clearing the reference makes a repeated closeDialog call do nothing.
			mypDialog = null;
		}
	}
	/**
	 * Deletes all three files, shows a long toast, then finishes the screen. ctx must be an
	 * Activity, or the cast throws ClassCastException.
	 */
	public static void deleteShow(Context ctx){
		LhzUtil.deletemyFile("erzhan.txt");
		LhzUtil.deletemyFile("erzhanold.txt");
		LhzUtil.deletemyFile("erzhanserver.txt");
		Toast.makeText(ctx, "系统异常请重新启动游戏", Toast.LENGTH_LONG).show();
		((Activity) ctx).finish();		
	}
	public static boolean deletemyFile(String filename)
	{		
		String path= Environment.getExternalStorageDirectory()+File.separator;		
		File file = new File(path + filename);
		// Returns false instead of throwing when the file does not exist.
		return file.delete();
	}
}
