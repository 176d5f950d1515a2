package com.org.proj.application.Script;

import java.util.TreeMap;

/**
 * This class helps to generate Dashboard details for the report
 */
public class GenerateDashboardDetailsForReport
{
/**
 * This method helps to generate status 
 * 
 * @return
 */
	public TreeMap<String, Object> generateStatusData1()
    {
    	// Returns fixed sample counts under the single key "status"; nothing is read from outside.
    	TreeMap<String, Object> status = new TreeMap<String, Object>();
    	
    	TreeMap<String, Integer> details  = new TreeMap<String, Integer>();
    	
    	details.put("Accepted", 2);
    	details.put("Completed", 1);
    	
    	status.put("status",details);
    	return status;
    }
    
    /**
     * This method helps to generate test case details
     * @return
     */
    public TreeMap<String, Object> generateTestCaseData()
    {
    	// Fixed sample counts wrapped under the key "testCase".
    	TreeMap<String, Object> testCase = new TreeMap<String, Object>();
    	TreeMap<String, Integer> details  = new TreeMap<String, Integer>();
    	
    	details.put("Pass", 1);
    	details.put("Blocked",2);
    	testCase.put("testCase",details);
    	return testCase;
    }

	/**
	 * This method helps to generate test case details
	 * @return
	 */
    public TreeMap<String, Object> generateTestCaseData1()
    {
    	TreeMap<String, Object> testCase = new TreeMap<String, Object>();
    	TreeMap<String, Integer> details  = new TreeMap<String, Integer>();
    	
    	details.put("Pass", 1);
    	details.put("Fail",2);
    	testCase.put("testCase",details);
   		return testCase;
    }
	/**
	 * This method helps to generate status data
	 * @return
	 */
    public TreeMap<String, Object> generateStatusData()
    {
    	TreeMap<String, Object> status = new TreeMap<String, Object>();
    	
    	TreeMap<String, Integer> details  = new TreeMap<String, Integer>();
    	
    	details.put("Accepted", 5);
    	details.put("Completed", 3);
    	details.put("Needs Definition", 2);
    	
    	status.put("status",details);
    	return status;
    }
	/**
	 * This method helps to generate iteration data
	 * @return
	 */
    public TreeMap<String, Object> generateIterationData()
    {
      	TreeMap<String, Object> iteration = new TreeMap<String, Object>();
    	TreeMap<String, Object> info  = new TreeMap<String, Object>();
    	// The status map's entry is copied in, so info holds the key "status".
    	info.putAll(generateStatusData());
    	
    	// Both iterations point to the same info map, so changing one changes the other.
    	iteration.put("17Sprint0523", info);
    	iteration.put("17SprintAAAA", info);
    	
     	return iteration;
    }

	/**
	 * This method helps to generate iteration data
	 * @return
	 */
    public TreeMap<String, Object> generateIterationData1()
    {
      	TreeMap<String, Object> iteration = new TreeMap<String, Object>();
    	TreeMap<String, Object> info  = new TreeMap<String, Object>();
    	// The two calls use different keys ("testCase" and "status"), so info holds both and
    	// neither overwrites the other.
    	info.putAll(generateTestCaseData1());
    	info.putAll(generateStatusData1());
    	
    	iteration.put("17Sprint0523", info);
    	iteration.put("17Sprint0512", info);
     	return iteration;
    }
}
