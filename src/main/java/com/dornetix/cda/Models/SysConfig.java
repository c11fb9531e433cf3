/*
 * Holds one named configuration value as text and tests whether it reads as a boolean or an int.
 */
package com.dornetix.cda.Models;

public class SysConfig {
    public String sys_name;
    public String sys_value;

    public boolean isValueBoolean(){
        boolean isbool;
        try{
            Boolean.parseBoolean(this.sys_value);
            // Only "true" or "false", in any case, counts; a null value gives false.
            isbool = "true".equalsIgnoreCase(this.sys_value) || "false".equalsIgnoreCase(this.sys_value);
        } catch (Exception ex){
            isbool = false;
        }
        return isbool;
    }

    public boolean isValueInteger(){
        boolean isint;
        try{
            // parseInt throws on null, non-digits or overflow, so "2147483648" gives false.
            Integer.parseInt(this.sys_value);
            isint = true;
        }
        catch (Exception ex){
            isint = false;
        }
        return isint;
    }
}
