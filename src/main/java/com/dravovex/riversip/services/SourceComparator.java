package com.dravovex.riversip.services;

import com.dravovex.riversip.api.RelatedItem;
import com.dravovex.riversip.extra.SharedData;

import java.util.Comparator;

/**
 * Compares the popularity of two sources
 *
 */
class SourceComparator implements Comparator<RelatedItem> {
	
	//we don't need multiple instances of this around
	public static final SourceComparator instance = new SourceComparator();
	
	private SourceComparator(){
		
	}

    @Override
    public final int compare(RelatedItem lhs, RelatedItem rhs) {
    	String lhsSource = lhs.associatedSource;
    	String rhsSource = rhs.associatedSource;
    	
    
        // A source with no recorded hits counts as 1, and ln(1) is 0.
        int first = getCountTransformed(lhsSource);
        int second = getCountTransformed(rhsSource);

        //just return the difference, so sources with more hits sort first
        return  second - first ;
    }
    
    /**
     * given a source, looks up its hit count in our internal map and transforms it
     * 
     * @param countable
     * @return
     */
    private int getCountTransformed(String countable){
    	//find the thing in question
    	Integer hitCount = SharedData.sourceToHits.get(countable);
    	if (hitCount == null) {
    		hitCount = 1;
    	}
    	return rankTransform(hitCount);
    }
    
    /**
     * a virtual method to allow us to transform the rank, which changes the way it's compared to other sources
     * basically we take the floor of the natural log here, so sources with similar hit counts compare as equal
     * 
     * @param number
     * @return
     */
    protected int rankTransform(int number){
    	// For example, 20 and 54 hits both floor to 2 and compare as equal; 55 floors to 4 and
    	// sorts ahead of them.
    	return (int)Math.floor(Math.log(number));
    }
    

}
