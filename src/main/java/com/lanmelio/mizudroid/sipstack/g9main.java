/*
 * Wraps a G.729 codec used in one direction, encode or decode, backed either by the Java
 * G729Engine or by the native g9_jni library. The constructor picks a preferred backend from the
 * shared SipEngine.g729Type. init tries the backends, records the one that worked in g729Type and
 * in settings, and encode or decode then call that backend. Both return 0 until init succeeds.
 */
package com.lanmelio.mizudroid.sipstack;

import com.lanmelio.mizudroid.g9pack.G729Engine;

public class g9main
{
  public final SipEngine context;
  public boolean encoder = true;
  public boolean ready = false;
  public G729Engine engine = null;

  public g9main(SipEngine sipengine)
  {
	  context = sipengine;

	  try
	  {
	      // A value below -1 means not chosen yet: read G729TYPE from settings, default -1, and
	      // clamp it to -1.
	      if ( SipEngine.g729Type < -1 )
	      {
	    	  SipEngine.g729Type = context.getIntSetting(-1,"G729TYPE");
	    	  if ( SipEngine.g729Type < -1 )
	    		  SipEngine.g729Type = -1;
	      }
	      
	      // Negative means prefer native, type 1, e.g. -5 with no stored setting becomes -1, then
	      // 1, and no Java engine is built.
	      if ( SipEngine.g729Type < 0 )
	    	  SipEngine.g729Type = 1;
	      
	      if ( SipEngine.g729Type == 0 )
	      {
	    	  try
	    	  {
	    		  engine = new G729Engine(context);
	    	  }
	    	  catch (Throwable et)
	    	  {
	    		  // If the Java engine cannot be built, fall back to native type 1, so init skips
	    		  // its first step.
	    		  SipEngine.g729Type = 1;
	    		  engine = null;
	    		  context.logThrowable(3,"g729ctorinner",et);
	    	  }
	      }
	      
	  }
	  catch (Throwable ep)
	  {
		  context.logException(3,"g729ctor",ep);
	  }
  }

  public final synchronized boolean init(boolean enc)
  {
	  boolean nativetrieded = false;
	  
	  try
	  {

		  ready = false;
		  encoder = enc;

		  // the Java engine first, then the native library, then the Java engine if it was not tried yet
		  if ( engine != null )
		  {
			  // Marks the Java engine as tried, so the third step does not try it again.
			  nativetrieded = true;
			  try
			  {
				  ready = engine.init(enc); 

				  if ( ready )
					  SipEngine.g729Type = 0;
			  }
			  catch (Throwable et1)
			  {
				  ready = false;
				  context.logException(3,"g729initinnerA",et1);
			  }
		  }

		  if ( !ready )
		  {
			  try
			  {
				  System.loadLibrary("g9_jni");
				  if ( (enc ? initex(1) : initex(0) ) > 0 )
				  {
					  ready = true;
					  SipEngine.g729Type = 1;
					  // Dropping the engine makes encode and decode call the native methods.
					  engine = null; 
				  }
			  }
			  catch (Throwable et2)
			  {
				  ready = false;
				  // With no engine, a missing library sets type 0, and the third step then builds
				  // G729Engine; on success G729TYPE is saved as 0.
				  SipEngine.g729Type = 0;
				  context.logThrowable(3,"g729initinnerB",et2);
			  }
		  }
	      
	      if ( !ready && !nativetrieded )
	      {
			  try
			  {
				  if ( engine == null )
					  engine = new G729Engine(context);

				  ready = engine.init(enc); 
				  
				  if ( ready )
					  SipEngine.g729Type = 0;
			  }
			  catch (Throwable et3)
			  {
				  ready = false;
			      SipEngine.g729Type = -1;
				  context.logException(3,"g729initinnerC",et3);
			  }
	      }
		  
		  if ( ready )
		  {
			  if ( context.logLevel >= 5 )
				  context.log(3,"EVENT,g729 init ok "+Integer.toString(SipEngine.g729Type), false);
			  
			  context.g729Status = 99;
			  context.putSetting("canloadg729",Integer.toString(context.g729Status));
			  context.putSetting("G729TYPE",Integer.toString(SipEngine.g729Type));
		  }
		  else  if ( context.logLevel >= 2 )
			  	context.log(2,"ERROR,g729 init failed "+Integer.toString(SipEngine.g729Type), false);
	    }
	    catch (Throwable ep0)
	    {
	  	  SipEngine.g729Type = -1;
		  context.logException(3,"g729init",ep0);
	    }
	  
	  // On failure g729Fails and g729Count are zeroed, the prior status is saved unless it was 99,
	  // and status becomes 3. A non-negative type is stored as -1, so the next constructor turns
	  // it into native type 1.
	  if ( !ready )
	  {
		  try
		  {
		      context.g729Fails = 0;
		      SipEngine.g729Count = 0;
		      if ( context.g729Status != 99 )
		    	  context.putSetting("canloadg729",Integer.toString(context.g729Status));
		      context.g729Status = 3;
		      if ( SipEngine.g729Type  >= 0 )
		    	  context.putSetting("G729TYPE",Integer.toString(-1));
		      SipEngine.g729Type = -1;
		  }
		  catch (Throwable et4)
		  {
			  context.logException(3,"g729initinnerD",et4);
		  }		  
	  }
	  
	  return ready;
  }

  public final int encode(byte[] in,int insize,byte[] out)
  {
	  try
	  {
		  if ( ready == false )
		  {
			context.log(3,"ERROR,g729 using unitialized codec  on encode", false);
		    return 0;
		  }
		  else if ( encoder == false )
		  {
			context.log(3,"ERROR,g729 using encoder on decoder codec", false);
		    return 0;
		  }
		  else if ( insize < 160 || insize > 9000 )
		  {
			context.log(3,"ERROR,invalid pcm to g729 packet length "+Integer.toString(insize), false);
		    return 0;
		  }
		  else
		  {
			  if ( engine != null )
				  return engine.encode(in,insize,out);
			  else	
				  return encodeex(in,insize,out);
		  }
    }
    catch (Throwable ep)
    {
  	  context.logException(3,"g729encode",ep);
    }

    return 0;
  }


 public final int decode(byte[] in,int insiz,byte[] out)
 {
	  try
	  {
		  if ( ready == false )
		  {
			context.log(3,"ERROR,g729 using unitialized codec on decode", false);
		    return 0;
		  }
		  else if ( encoder == true )
		  {
			context.log(3,"ERROR,g729 using decoder on encoder codec", false);
		    return 0;
		  }
		  else if ( insiz < 10 || insiz > 3000 )
		  {
			context.log(3,"ERROR,invalid g729 to pcm packet length "+Integer.toString(insiz), false);
			return 0;
		  }
		  else
		  {
			  if ( engine != null )
				  return engine.decode(in,insiz,out);
			  else	
				  return decodeex(in,insiz,out);
		  }
    }
    catch (Throwable ep)
    {
  	  context.logException(3,"g729decode",ep);
    }
	 
    return 0;
  }
 

  private native int decodeex(byte[] in,int in_siz,byte[] out);
  private native int encodeex(byte[] in,int in_siz,byte[] out);
  private native int initex(int eflag); 
  

}
