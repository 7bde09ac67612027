/*
 * Wraps the native gsm_jni GSM codec for one direction. init loads the library and sets ready.
 * encode or decode then check direction and input size before the native call, and check the size
 * it returns. Rejected input or output gives 0.
 */
package com.lanmelio.mizudroid.sipstack;

public class gsmnative
{
  public boolean encoder = true;
  public boolean ready = false;
  public final SipEngine context;

  public gsmnative(SipEngine sipengine)
  {
	  context = sipengine;
  }

  /**
   * The library is loaded on every call, and ready is never set back to false, so an earlier
   * success stays. A missing library (UnsatisfiedLinkError) gives false, and the recorder takes
   * the Java codec.
   */
  public final boolean init(boolean enc)
  {
    try
    {
	  // encoder is updated even if initex then fails, so while an earlier success keeps ready
	  // true, the direction can still change.
	  encoder = enc;
      System.loadLibrary("gsm_jni");

      if ( (enc ? initex(1) : initex(0) ) > 0 ) 
      {
        ready = true;
		context.log(3,"EVENT,gsm init ok", false);
      }
      else
  		context.log(2,"ERROR,gsm init failed", false);

    }
    catch (Throwable ep)
    {
  	  context.logException(3,"gsm",ep);
    }

    return ready;
  }
  
  public final int encode(byte[] in,int insize,byte[] out)
  {
    try
    {
	  int result;
	  
      if ( ready == false )
      {
  		context.log(3,"ERROR,gsm using unitialized codec  on encode", false);
        return 0;
      }
      else if ( encoder == false )
      {
  		context.log(3,"ERROR,gsm using encoder on decoder codec", false);
        return 0;
      }
      else if ( insize < 320 || insize > 9000 )
      {
  		context.log(3,"ERROR,invalid pcm to gsm packet length "+Integer.toString(insize), false);
        return 0;
      }
      else
      {
    	  result = encodeex(in,insize,out);

    	  if ( result >= 32 && result <= 9000 )
    		  return  ((result) >= 0 ? (result) : 0);
    	  else
    	  {
    	      if ( out!= null )
    	          context.log(3,"ERROR,invalid pcm to gsm packet length2 "+Integer.toString(result)+" "+Integer.toString(out.length), false);
    		  else 
    	          context.log(3,"ERROR,invalid pcm to gsm packet length2 "+Integer.toString(result), false);
    		  return 0;
    	  }
      }
    }
    catch (Exception ep)
    {
  	  context.logException(3,"gsmencode",ep);
    }

    return 0;
  }


  public final int decode(byte[] in,int insiz,byte[] out)
  {
    try
    {
  	  int result;

      if ( ready == false )
      {
  		context.log(3,"ERROR,gsm using unitialized codec on decode", false);
        return 0;
      }
      else if ( encoder == true )
      {
  		context.log(3,"ERROR,gsm using decoder on encoder codec", false);
        return 0;
      }
      else if ( insiz < 32 || insiz > 3000 )
      {
  		context.log(3,"ERROR,invalid gsm to pcm packet length "+Integer.toString(insiz), false);
        return 0;
      }
      else
      {
    	  result = decodeex(in,insiz,out);

    	  if ( result >= 320 && result <= 9000 )
    		  return  ((result) >= 0 ? (result) : 0);
    	  else
    	  {
    	      if ( out!= null )
    	          context.log(3,"ERROR,invalid gsm to pcm packet length 2 "+Integer.toString(result)+" "+Integer.toString(out.length), false);
    		  else 
    	          context.log(3,"ERROR,invalid gsm to pcm packet length 2 "+Integer.toString(result), false);
    		  return 0;
    	  }
      }
    }
    catch (Exception ep)
    {
  	  context.logException(3,"gsmdecode",ep);
    }

    return 0;
  }


  private native int decodeex(byte[] in,int in_siz,byte[] out);
  private native int encodeex(byte[] in,int in_siz,byte[] out);
  private native int initex(int encflag); 




}
