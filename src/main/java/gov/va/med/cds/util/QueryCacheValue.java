package gov.va.med.cds.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.dom4j.CDATA;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * Used to contain query results along with a timestamp of updating. 
 * Objects handled are either Strings or dom4j Elements
 * 
 */

public class QueryCacheValue 
{
	// The system time of last update expressed in milliseconds
	private long lastUpdateTime; 

	// Contains list containing either Strings or dom4j Elements
	private List<Object> cachedValue;
	
	/**
	 * Takes a deep copy of the results so later changes to the caller's list or its elements do
	 * not reach the cache; a null list is rejected.
	 */
	public QueryCacheValue(List<Object> results)
	{
		if (results == null)
		{
			throw 
				new IllegalArgumentException("The constructor argument results cannot be null");
		}
		
		cachedValue = (List<Object>)copy(results);
		// The age is measured from construction, so exceedsMaxAge counts from the moment the copy
		// was made.
		lastUpdateTime = System.currentTimeMillis();
	}
	
	public long getLastUpdateTime()
	{
		return this.lastUpdateTime;
	}
	
	public List<Object> getCachedValue()
	{
		// Each call returns a fresh deep copy, so callers may change the returned list and
		// elements without touching the cached ones.
		return (List<Object>)copy(this.cachedValue);
	}
	
	public boolean exceedsMaxAge(long maxAgeInSeconds)
	{
		// Zero or a negative age means no limit, so the value never expires.
		if (maxAgeInSeconds <= 0)
		{
			return false;
		}
		
		long maxAgeTime = maxAgeInSeconds * 1000;
		
		long currentTime = System.currentTimeMillis();
		
		// Expired only when strictly older than the limit: with a max age of 30 seconds, an update
		// at 1,000 ms is expired at 31,001 ms but not at 31,000 ms.
		return ((currentTime - maxAgeTime) > lastUpdateTime);
		
	}
	
	public String toString()
	{
		return toElement().asXML();
	}

	public Element toElement()
	{
		DocumentFactory df = new DocumentFactory();
		Element e = df.createElement(this.getClass().getSimpleName());
		
		Date dt = new Date();
		dt.setTime(this.lastUpdateTime);
		e.add(df.createAttribute(e, "lastUpdateTime", dt.toString()));
		
		Element contents = df.createElement("cachedValue");
		
		// Iterates over a copy, so the elements added below are clones and the cached elements
		// never get a new parent.
		for(Object item : this.getCachedValue())
		{
			if (item instanceof Element)
			{
				contents.add((Element)item);
			}
			else
			{
				// Every non-Element item is written as CDATA text from its toString form.
				CDATA cdata = df.createCDATA(item.toString());
				contents.add(cdata);
			}
		}
		e.add(contents);
		
		return e;
	}
  
	/* ==============   copy methods =========================== */
	
	protected Object cloneList(List<Object> list)
	{
		// Elements are cloned and every other item goes back through copy, so nested lists are
		// deep copied as well.
		List<Object> clonedList = new ArrayList<Object>(list.size());
		
		for(Object item : list)
		{
			if (item instanceof Element)
			{
				clonedList.add(((Element)item).clone());
			}
			else
			{
				clonedList.add(copy(item));
			}
		}
		
		return clonedList;
	}
	
	/**
	 * Copies the argument by cloning lists and elements, otherwise the object is serialized
	 * 
	 * @param original
	 * @return a copy according to the sequence mentioned in the description of the method
	 * 
	 * @throws RuntimeException if the clone and the serialization copy methods fail
	 */
	public Object copy(Object original)
	{		
		// check for object type that needs work
		if (original instanceof List<?>)
		{
			return this.cloneList((List<Object>)original);
		}
		
		if (original instanceof Element)
		{
			return ((Element)original).clone();
		}

		// do serialization copy
		if (original instanceof Serializable)
		{
			return copyViaSerialization((Serializable)original);
		}
		
		// if all this fails then just wail
		throw new RuntimeException("object to copy [" + original + "] could not be copied via cloning nor by Serialization");			

	}
	
    /**
     * Copies an object by serializing it and then reading in the serialized data.
     * 
     * @param original
     * @return a copy of the argument
     * @throws RuntimeException encapsulating any exception caught
     */
    protected Object copyViaSerialization(Serializable original)
    {
    	// Reached only through copy, where a null never passes the Serializable check.
    	if (original == null)
    	{
    		throw new NullPointerException("Serializable argument cannot be null");
    	}
    	
        try
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bos);
            out.writeObject(original);
            out.flush();
            out.close();

            ObjectInputStream in =
                new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()));

            // Any serialization failure, including a non-serializable member of the object graph,
            // becomes an unchecked RuntimeException.
            return in.readObject();
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }	
	
	/* ==============   equals methods =========================== */
	
	public boolean equals(Object other)
    {   	 
		// A null or non-QueryCacheValue argument fails the cast and yields false; the update time
		// is not part of equality.
		try
		{
			return this.cachedValue.equals( ((QueryCacheValue)other).cachedValue);
		}
		catch(Exception e)
		{
			return false;
		}
    }
    
    public int hashCode()
    {
    	// Hashes only the cached list, in line with equals.
    	return Arrays.hashCode(new Object[]{this.cachedValue});
    }    	
}
