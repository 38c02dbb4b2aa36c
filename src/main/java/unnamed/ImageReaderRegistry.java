/*
 * Builds, from the ImageIO readers installed at construction, a map from file suffix to format
 * name and one from format name to a reader provider, then creates a fresh ImageReader for a given
 * suffix. The first pass records every suffix of every reader of every format name; the second
 * picks, for each format reached through a suffix, the provider of its first reader. Lookups are
 * synchronized and return null when the suffix is unknown or reader creation fails.
 */
package unnamed;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.spi.ImageReaderSpi;

public final class ImageReaderRegistry {
   private Map suffixToFormat;
   private Map formatToProvider;

   public ImageReaderRegistry() {
      this.initialize();
   }

   private void initialize() {
      this.suffixToFormat = new TreeMap();
      this.formatToProvider = new TreeMap();
      String[] formatNames = ImageIO.getReaderFormatNames();

      for(int i = 0; i < formatNames.length; ++i) {
         Iterator readers = ImageIO.getImageReadersByFormatName(formatNames[i]);

         while(readers.hasNext()) {
            ImageReader reader = (ImageReader)readers.next();
            ImageReaderSpi provider;
            if ((provider = reader.getOriginatingProvider()) != null) {
               String[] suffixes = provider.getFileSuffixes();
               for(int j = 0; j < suffixes.length; ++j) {
                  // A suffix shared by several formats ends up with the last of those format names
                  // in ImageIO's list.
                  this.suffixToFormat.put(suffixes[j], formatNames[i]);
               }
            }
         }
      }

      Iterator entries = this.suffixToFormat.entrySet().iterator();

      while(entries.hasNext()) {
         Map.Entry entry;
         Iterator readers;
         // A format reached through several suffixes is looked up once per suffix, and each put
         // replaces the earlier entry.
         if ((readers = ImageIO.getImageReadersByFormatName((String)(entry = (Map.Entry)entries.next()).getValue())).hasNext()) {
            ImageReader reader = (ImageReader)readers.next();
            this.formatToProvider.put(entry.getValue(), reader.getOriginatingProvider());
         }
      }

   }

   public final Map getProviders() {
      // Returns the live map, so changes made by a caller affect later lookups.
      return this.formatToProvider;
   }

   private synchronized ImageReader createReaderForFormat(String formatName) {
      ImageReader reader = null;
      ImageReaderSpi provider;
      if ((provider = (ImageReaderSpi)this.formatToProvider.get(formatName)) != null) {
         try {
            reader = provider.createReaderInstance();
         } catch (IOException e) {
         }
      }

      return reader;
   }

   public final synchronized ImageReader getReaderForSuffix(String suffix) {
      ImageReader reader = null;
      String formatName;
      // TreeMap compares String keys exactly, so the suffix must match the case ImageIO reports.
      if ((formatName = (String)this.suffixToFormat.get(suffix)) != null) {
         reader = this.createReaderForFormat(formatName);
      }

      return reader;
   }
}
