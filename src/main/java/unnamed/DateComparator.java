/*
 * Sorts FileEntry objects whose names, with the extension removed, hold millisecond timestamps,
 * newest first; nulls sort before every entry.
 */
package unnamed;

import java.util.Comparator;
import java.util.Date;

final class DateComparator implements Comparator {


	public final int compare(Object objThis,Object objThat)
	{

		if(objThis==null)
		{
			if(objThat==null)
				return 0;
			return -1;
		}else if(objThat==null)
			return 1;


		FileEntry thisItem=((FileEntry)objThis);
		FileEntry thatItem=((FileEntry)objThat);

		String thisName=NameSorter.stripExtension(thisItem.getName());
		String thatName=NameSorter.stripExtension(thatItem.getName());

		// The second argument to ArgValues.parseLong is the default, 0, for names that are not
		// numbers.
		long thisTime=ArgValues.parseLong(thisName,0);
		long thatTime=ArgValues.parseLong(thatName,0);

		java.util.Date thisDate=new java.util.Date(thisTime);
		java.util.Date thatDate=new java.util.Date(thatTime);

		//least recent last
		if(thisDate.before(thatDate))
			return 1;
		else if(thisDate.equals(thatDate))
			return 0;
		else
			return -1;

	}

}
