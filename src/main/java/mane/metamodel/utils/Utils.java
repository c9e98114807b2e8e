package mane.metamodel.utils;

import java.io.File;

/**
 * the class Utils provides different main-tool-functionality (static)
 *
 */
public class Utils {
		
	
	/**
	 * splits the String-Number-Range given in String card into an int-Array 
	 * with the number range-lower-border and range-upper-border
	 * @param card String range string in the format "INT_INT"
	 * @return int[] with the following format:
	 * int[0] = range-lower-border; int[1] = range-upper-border
	 * null if no valid number range was given
	 */
	public static int[] splitNumberRange(String card){
		if(cardIsNumberRange(card)){
			// The pattern check guarantees exactly two digit groups, e.g. "2_5" gives {2, 5}.
			// Their order is not checked: "5_2" gives {5, 2}.
			String[] ranges = card.split("[_]");
			// Digit groups beyond int range pass the pattern but make parseInt throw
			// NumberFormatException.
			return new int[]{Integer.parseInt(ranges[0]), Integer.parseInt(ranges[1])};
		}
		else return null;						
	}
	
	/**
	 * returns the lower border of the String-Number-to-infinity-Range given in String card
	 * @param card String range string in the format "INT_*"
	 * @return lower border, or -1 if the range can not be interpreted in this format
	 */
	public static int splitNumberToInfinitRange(String card){
		if(cardIsNumberToInfiniteRange(card)){
			String[] ranges = card.split("[_]");
			// For example, "3_*" gives 3.
			return Integer.parseInt(ranges[0]);
		}
		else return -1;						
	}
	
	/**
	 * Converts a string representation of an integer to a numerical equivalent
	 * @see Integer#parseInt(String)
	 * @param card String-representation of Integer to parse
	 * @return integer equivalent
	 * @throws NumberFormatException if Number is not valid
	 */
	public static int getCardAsInt(String card) throws NumberFormatException{
		return Integer.parseInt(card);
	}
	
	/**
	 * Checks whether the cardinality-String card is a single number (without a range)
	 * (valid numbers start at 1!)
	 * @param card String with the cardinality to validate
	 * @return true, if the cardinality-String card is a single number
	 */
	public static boolean cardIsNumber(String card){
		// matches needs the whole string to fit, so "0", "07" and " 1" are rejected. A null card
		// throws NullPointerException.
		return card.matches("[1-9][\\d]*");
	}
	
	/**
	 * Checks whether the cardinality-String card is a range of numbers (valid numbers start at 1!)
	 * @param card String with the cardinality to validate
	 * @return true, if the cardinality-String card is a range of numbers
	 */
	public static boolean cardIsNumberRange(String card){
		return card.matches("[1-9][\\d]*[_][1-9][\\d]*");
	}
	
	/**
	 * Checks whether the cardinality-String card is a number to infinite range 
	 * (valid numbers start at 1!)
	 * @param card String with the cardinality to validate
	 * @return true, if the cardinality-String card is a number to infinite range
	 */
	public static boolean cardIsNumberToInfiniteRange(String card){
		return card.matches("[1-9][\\d]*[_][*]");
	}
	
	/**
	 * Checks whether the cardinality-String card is a special sign (+ = "more than one but at least one")
	 * @param card String with the cardinality to validate
	 * @return true, if the cardinality-String card is a special sign
	 */
	public static boolean cardIsSpecialSign(String card){
		return card.matches("[+]");
	}
	
	
	/**
	 * Deletes all files and subdirectories under dir.Returns true if all deletions were successful. 
	 * If a deletion fails, the method stops attempting to delete and returns false. 
	 * @param dir directory that should be deleted
	 * @return true if all deletions were successful, otherwise false
	 */
	public static boolean deleteDir(File dir){
		if(dir.isDirectory()){
			String[] children=dir.list();
			for(int i=0;i<children.length;i++){
				// Children go first because a directory can only be deleted once it is empty.
				// Deletions done before a failure stay done.
				boolean success=deleteDir(new File(dir, children[i]));
				if(!success){
					return false;
				}
			}
		}
		// For a plain file this is the only step. A path that does not exist returns false.
		return dir.delete();
	}
	
}
