/*
 * Holds the broadcast action for widget refresh and turns a refresh-setting code into a repeat
 * interval in milliseconds.
 */
package com.mirodex.weather;

public class WidgetUtils {
	 final static String WIDGET_UPDATE_ACTION ="com.mirodex.intent.action.UPDATE_WIDGET";
	 
	 /**
	  * Each code maps to seconds, then the result is multiplied by 1000. For example, 2 gives
	  * 7,200,000. Codes 4, 5 and any other unlisted code get the one-hour default.
	  */
	 public static long dimeMilisegundos(int tiempoRefresco) {
		 long milisegundos = 0;
		 switch(tiempoRefresco) {
		 case 0:
			 milisegundos = 1800L;
			 break;
		 case 1:
			 milisegundos = 3600L;
			 break;
		 case 2:
			 milisegundos = 7200L;
			 break;
		 case 3:
			 milisegundos = 10800L;
			 break;
		 case 6:
			 milisegundos = 21600L;
			 break;
		default:
			milisegundos = 3600L;
			break;
		 }
		 return milisegundos*1000;
	 }
}
