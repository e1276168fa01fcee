/*
 * Applies an application update found under the directory named by the zenvizo.base property. It
 * reads update/update.properties and, if its zip entry names an archive that exists, archives the
 * installed SpamWars folder into backup/SpamWars.zip and then unpacks the update archive into
 * apps.
 */
package zenvizo.spamwars.update;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import zenvizo.util.JBUpdate;
import zenvizo.util.ZipUtility;

/**
 * Runs the whole update in the constructor. Every failure, including an unset zenvizo.base, is
 * printed and swallowed, so construction never throws.
 */
public class SpamwarsUpdate extends JBUpdate {
	public SpamwarsUpdate() {
		try {
			StringBuilder sb = new StringBuilder( System.getProperty("zenvizo.base") );
			sb.append( File.separatorChar ).append( "update" );
			sb.append( File.separatorChar ).append( "update.properties" );
			File file = new File( sb.toString() );
			// Without a properties file, the constructor returns quietly and nothing changes.
			if ( ! file.exists() )
				return;
			Properties p = new Properties();
			FileInputStream in = new FileInputStream( file );
			// The finally block closes the stream even when load fails.
			try { p.load( in ); } finally { in.close(); }

			String zip = p.getProperty( "zip" );
			if ( zip != null ) {
				File zipFile = new File( zip );
				// A relative name resolves against the update folder, e.g. zip=patch.zip becomes
				// base/update/patch.zip.
				if ( ! zipFile.isAbsolute() ) {
					sb = new StringBuilder( System.getProperty("zenvizo.base") );
					sb.append( File.separatorChar ).append( "update" );
					sb.append( File.separatorChar ).append( zip );
					zipFile = new File( sb.toString() );
				}
				if ( zipFile.exists() )
					updateApplication( zipFile );
			}
		} catch ( Throwable t ) { t.printStackTrace(); }
	}

	// Backs up the installed application, then unpacks the update archive over the apps directory.
	private void updateApplication( File zip ) throws IOException {
		StringBuffer sb = new StringBuffer( System.getProperty("zenvizo.base") ); 
		sb.append( File.separator ).append( "apps" );
		sb.append( File.separator ).append( "SpamWars" );
		File apps = new File( sb.toString() );

		sb = new StringBuffer( System.getProperty("zenvizo.base") ); 
		sb.append( File.separator ).append( "backup" );
		sb.append( File.separator ).append( "SpamWars.zip" );
		// The backup comes first, so an archive of the old install exists before any file is
		// overwritten.
		ZipUtility.Zip(  apps, sb.toString(), 0, true );

		sb = new StringBuffer( System.getProperty("zenvizo.base") ); 
		sb.append( File.separator ).append( "apps" );
		// The unzip target is apps itself, the parent of the folder just backed up.
		apps = new File( sb.toString() );

		ZipUtility.Unzip( zip, apps, true );
	}
}
