/*
 * Maintains the engine's SIP accounts: one main account (mainLevel of 1 or more) that is mirrored
 * into the engine's global settings, plus any number of secondary accounts. Accounts enter through
 * addOrMerge, either one at a time or from a delimited settings string in loadFromString, and each
 * change is written back by save() as a serialized string. setGlobalAccount pushes the main
 * account into engine parameters and getGlobalAccount rebuilds an account from them.
 * verifyMainAccount can switch the main account by score for a remote URI. secondaryState caches
 * whether enabled secondaries exist, and the value -1 makes hasSecondary rescan the list.
 */
package com.lanmelio.mizudroid.sipstack;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class AccountManager
{
/**
 * Engine used for logging, settings and parameters; the constructor falls back to
 * SipEngine.getInstance() when it is given null.
 */
public SipEngine app;
/**
 * loadFromString sets this around its loop so the save() inside each addOrMerge is skipped, then
 * saves once at the end.
 */
public boolean loading = false; //suppresses saving while loading from string

/**
 * Stays null until the first addOrMerge creates a synchronized list with the global account seeded
 * first. reset() sets it back to null, and most methods return early on null.
 */
public List accounts = null;

/**
 * hasSecondary replaces -1 with 0 or 1 after a scan. countSecondary trusts 0 without scanning.
 */
public int secondaryState=0; //0->none 1->has -1->must be checked again


/**
 * Loads the persisted account string and installs this instance as app.accountManager. It does so
 * only when loading succeeded or the current manager has no accounts, so a failed load never
 * replaces a populated manager.
 */
public AccountManager(SipEngine my_engine)  
{			
	boolean accounts_ok=false;
	try 
	{	 
		app=my_engine;
		
		if(app==null) {app=SipEngine.getInstance();}		

    // The in-memory copy wins. The stored setting is read only when the engine's string is empty.
    if( app.extraRegisterAccounts.length()<1 ){ app.extraRegisterAccounts=app.readSetting("extraregisteraccounts","",true); }

		// The literal "null" is skipped here. loadFromString would treat it as a reset.
		if( app.extraRegisterAccounts.length()>0 && !(app.extraRegisterAccounts.equalsIgnoreCase("null")) )
		{
			accounts_ok = loadFromString(app.extraRegisterAccounts);		
		}
	    
		if( accounts_ok==true || app.accountManager==null || app.accountManager.accounts==null || app.accountManager.accounts.size()<1 )
		{
			app.accountManager=this;
    }		
	}
	catch(Throwable e) {if(app!=null) app.reportException(2, "(accounts) Ctor", e);}      
}
////////////////////////// 
public final SipAccount addOrMerge(SipAccount new_account, int setaslevel, boolean exactmatchset)
{
  boolean complete_match=false;
  boolean tmp_bool;
  SipAccount ret;
	try
	{ 
 	 if( new_account.isValid()==false ) 
	 {
	  if(app.logLevel>=5) app.log(5, "EVENT, (accounts) add not valid " + new_account.toLogString(),false);
	  return null;
	 }
	 // An account with no password, SIP user, proxy, display name, realm or interval carries only
	 // its identity. For such an account matchesPartial alone counts as "the same", so it merges
	 // into an existing entry without overwriting fields.
	 if(exactmatchset==false && new_account.password.length()<=0 && new_account.sipUsername.length()<=0 && new_account.proxy.length()<=0 && new_account.displayName.length()<=0 && new_account.realm.length()<=0 && new_account.registerInterval<=0) 
     {complete_match=true;}
	 
     if(app.logLevel>=12) app.log(12, "EVENT, (accounts) add or merge try for: " + new_account.toLogString() + " setasmain: " + Integer.toString(setaslevel) + " isurionly: " + ((complete_match) ? "true" : "false") + " exactset: " + ((exactmatchset) ? "true" : "false"),false);
	 	 
	 // A disabled account cannot be main, and a positive effective level forces it enabled.
	 // Example: setaslevel -1 with a disabled account of mainLevel 2 gives mainLevel 0 here,
	 // tmp_int_main 0, and the account stays disabled.
	 if(!new_account.enabled) new_account.mainLevel=0;	 
	 int tmp_int_main=setaslevel;
	 if(tmp_int_main<0) tmp_int_main=new_account.mainLevel;
	 if(tmp_int_main>0) new_account.enabled=true;	 
	 
	 boolean firstreg=false;
	 
	 	// First add: the list is created and the engine's current global account is stored first.
	 	// When the incoming account equals it and the level is not 0, the global entry is returned
	 	// instead of adding a duplicate. With level 0 the global entry stays main and listeners
	 	// are notified.
	 	if(accounts==null) 
		{
			if(app.logLevel>=5) app.log(5, "EVENT, (accounts) add init accounts list" ,false);
			secondaryState=0;
			accounts = Collections.synchronizedList(new ArrayList());
			
			SipAccount dada = new_account;
			SipAccount globalacc = getGlobalAccount();
			if(globalacc!=null)
			{
				globalacc.fromGlobal=true;
				if(app.logLevel>=5) app.log(5, "EVENT, (accounts) add new (global): " + globalacc.toLogString(),false);
				if(accounts.add(globalacc)==true) 
				{
					if(tmp_int_main!=0) 
					{
						if((complete_match && globalacc.matchesPartial(dada)) || globalacc.isSame(dada, complete_match))
						{
							if(app.logLevel>=7) app.log(7, "EVENT, (accounts) add is same as global main: " + globalacc.toLogString(),false);
							if(dada.transport>=0 && globalacc.transport<0) {globalacc.transport=0;}
							save();
							return globalacc;
						}
						// The new account will take over as main, so the seeded global entry is
						// demoted.
						if(tmp_int_main>=1) {globalacc.mainLevel=0;}
					}
					else {onMainAccountChanged(globalacc,-1);}
				}
				else {if(app.logLevel>=5) app.log(5, "WARNING, (accounts) add global failed: " + globalacc.toLogString(),false);}			
			}
			else
			{
				if(app.logLevel>=12) app.log(12, "EVENT, (accounts) no previous global account",false);
				// With no global account and no explicit level, the first account becomes main.
				if(tmp_int_main<0) tmp_int_main=1;				
			}				
			firstreg=true;
		}
		// The nested if without braces makes this whole block logging only; it runs only when
		// logLevel is 5 or more.
		if(tmp_int_main>0)
		  if(app.logLevel>=5) 
		  {
			SipAccount old_main = findMainAccount();
			if(old_main!=null)
			{
				if((complete_match && old_main.matchesPartial(new_account)) || old_main.isSame(new_account, complete_match)) app.log(5, "EVENT, (accounts) add switch main account same: " + new_account.toLogString(),false);
				else if(new_account.matchesExact(old_main)) app.log(5, "EVENT, (accounts) add switch main account similar: " + new_account.toLogString() + " (from: " + old_main.toLogString() + ")",false);
				else app.log(5, "EVENT, (accounts) add switch main account: " + new_account.toLogString() + " (from: " + old_main.toDisplayString() + ")",false);
			}
			else {if(firstreg) app.log(5, "EVENT, (accounts) add set first main account: " + new_account.toLogString(),false);
				else app.log(5, "EVENT, (accounts) add switch main account: " + new_account.toLogString(),false);}
		  }		
		  
		// Partial matches are allowed, so an identity-only account finds its full stored entry.
		SipAccount old_account = find(new_account, true);
		if(old_account!=null) 
		{	//EXISTING ACCOUNT
			// Level -1 inherits the stored entry's level.
			if(tmp_int_main<0) tmp_int_main=old_account.mainLevel;
			int old_main = old_account.mainLevel;
			if(tmp_int_main>=1)
			{
				// Promotion: clearOldMain demotes every other main and recomputes secondaryState
				// from the remaining accounts.
				if(old_main<1) 
				{
					if(app.logLevel>=5) app.log(5, "EVENT, (accounts) add change to main account a: " + new_account.toLogString(),false);
					secondaryState=-1;
					clearOldMain();
				}
			}
			// The stored entry already holds these values, so only the level, the enabled flag and
			// the transport are updated; no merge happens.
			if( (complete_match && old_account.matchesPartial(new_account)) || old_account.isSame(new_account, complete_match) ) 
			{//SAME ACC ACCOUNT ALREADY EXISTS
			   if(app.logLevel>=5) app.log(5, "EVENT, (accounts) add already exists (same): " + new_account.toLogString(),false);
			   // A stored negative transport is replaced by 0, not by the new value, once the
			   // incoming account has any transport.
			   if(new_account.transport>=0 && old_account.transport<0) old_account.transport=0;
   			   if(tmp_int_main>=1)
			   {	 			   
			     if(old_main<1) 
				 {
				   secondaryState=-1;
				   old_account.mainLevel=tmp_int_main;
				   if(app.logLevel>=5) app.log(5, "EVENT, (accounts) add change existing to main: " + old_account.toLogString(),false);
   				   // Became main: the engine parameters are updated without forcing
   				   // re-registration, and the channel is flagged as main again.
   				   setGlobalAccount(old_account, false); 
				   MediaStream chan = old_account.getChannel(-1);
				   if(chan!=null) {chan.notMain=false;}
				   save();
				 }
			   }
			   else
			   {
				 // Kept or demoted to secondary: a set enabled flag is carried over, and a former
				 // main's channel is flagged notMain.
				 if(new_account.enabled) {old_account.enabled=true;}
   				 if(new_account.enabled) secondaryState=1;
				 if(old_main>0)
				 {
				   old_account.mainLevel=tmp_int_main;
				   if(app.logLevel>=5) app.log(5, "EVENT, (accounts) add change existing to secondary: " + old_account.toLogString(),false);
				   MediaStream chan = old_account.getChannel(-1);	   
				   if(chan!=null) {chan.notMain=true;}
				   save();
				 }
			   }
			   old_account.mainLevel=tmp_int_main; 
			   return old_account; 
			}
			else
			{ //merge
			  // Merge path: fields differ, so the new values are folded into the stored entry.
			  if(tmp_int_main>=1)
			  { //changed to main
			    if(old_main<1)
				{
				  if(app.logLevel>=5) app.log(5, "EVENT, (accounts) add change to main account b: " + new_account.toLogString(),false);
   				  secondaryState=-1;
				  PacketListener pl = app.packetListener;
				  if(pl!=null)
				  {
					MediaStream chan = pl.getCurrentChannel();
					if(chan!=null) 
					{
					  // A matchScore below 1 means the current channel does not belong to the new
					  // main account, so it is flagged notMain.
					  if(new_account.matchScore(chan)<1) chan.notMain=true;
					}				  
				  }
				}
			  }
			  // Computed before the merge. After merging, the two accounts would no longer differ.
			  tmp_bool=old_account.hasChanges(new_account);
			  if(tmp_int_main>=0) new_account.mainLevel=tmp_int_main;
			  if(app.logLevel>=5) app.log(5, "EVENT, (accounts) add merge (changed:" + ((tmp_bool) ? "true" : "false") + ") : " + new_account.toLogString() + " (to account: " + old_account.toLogString() + ")",false);
			  if(exactmatchset) {old_account.mergeExact(new_account);} else {old_account.merge(new_account);}
			  
			  // After merging, a main entry is pushed to the engine; re-registration is requested
			  // only when it was not main before (old_main below 1).
			  if(old_account.mainLevel>=1)
			    {ret=old_account; setGlobalAccount(ret, (old_main<1));}
			  else if(new_account.enabled) secondaryState=1;
			  MediaStream chan = old_account.getChannel(-1);
			  if(chan!=null)
			  {
			    if(app.logLevel>=5) chan.log(5, "EVENT, (accounts) add apply account changes: " + new_account.toLogString());				
				new_account.applyToChannel(-1, chan);
				// A changed account always re-registers. An unchanged one re-registers only when
				// regState is 2 or 3, which getRegStateString shows as Failed or Unregistered.
				if(tmp_bool) chan.reregister("account change");
				else if(chan.regState>=2) chan.reregister("account readd"); //failed or unregistered -> reregister
			    if(app.reloadOnAccountChange)
				{
				  if(app.packetListener!=null)
				  {
					// When reloadOnAccountChange is set, a reload is scheduled on the packet
					// listener with a delay of 3500, but only when the account is main.
					if(new_account.mainLevel>=1) app.packetListener.schedule("change main account", 3500);
				  }
				}
			  }
			  save();				
			  ret=old_account;
			  return ret;
			}
		} //EXISTING ACCOUNT
		else
		{ //NEW
			// New account: an explicit level wins, and a negative level is clamped to 0.
			if(tmp_int_main>=0) new_account.mainLevel=tmp_int_main;
			if(new_account.mainLevel<0) new_account.mainLevel=0;    	
			// Before the new main is added, the existing mains are demoted and the current channel
			// is flagged notMain unless it matches.
			if(new_account.mainLevel>=1)
			{
			  clearOldMain();
			  PacketListener pl = app.packetListener;
			  if(pl!=null)
			  {
				MediaStream chan = pl.getCurrentChannel();
				if(chan!=null) 
				{
				  if(new_account.matchScore(chan)<1) chan.notMain=true;
				}				  
			  }
			}
			if(accounts.add(new_account)==true) 
			{
				if(app.logLevel>=5) app.log(5, "EVENT, (accounts) add new: " + new_account.toLogString(),false);
   			    if(new_account.mainLevel>=1)
				{
				  ret=new_account; setGlobalAccount(ret, true);
				}
			    else if(new_account.enabled)
				{
				  secondaryState=1; app.secondaryAccountState=2;
				}
			    if(app.reloadOnAccountChange)
				{
  				  if(app.packetListener!=null)
				  {
					if(new_account.mainLevel>=1) app.packetListener.schedule("add main account", 3500);
				  }
				}
			    save();
                ret=new_account;
                return ret;
			}
			else
			{
				if(app.logLevel>=5) app.log(5, "WARNING, (accounts) add failed: " + new_account.toLogString(),false);
				// Even when the list refuses the add, a main account is still pushed to the
				// engine; null is returned.
				if(new_account.mainLevel>=1) {ret=new_account; setGlobalAccount(ret, true);}			
			}				
		} //NEW   
	}
	catch(Throwable e) {app.reportException(2, "(accounts) add AddOrMerge", e); }
	return null;
}
////////////////////
public final void clearOldMain()
{
  try
  {
	  if (accounts == null) {return;}
	  secondaryState=0;
	  SipAccount acc;
	  for(Iterator ita = accounts.iterator(); ita.hasNext( ); )
	  {
		acc=(SipAccount) ita.next();
		if(acc==null) continue;
		else if(acc.mainLevel>=1) acc.mainLevel=0;
		else {if(acc.enabled) secondaryState=1;}
	  }
  }
  catch(Throwable e) {app.logException(2, "(accounts) ClearOldMain", e);}
}
//////////////////////
public final boolean reset()
{
	boolean ret=false;
	if(accounts!=null) ret = true;
	else ret = false;
	accounts = null;
	secondaryState = 0;
	app.extraRegisterAccounts="";
	app.secondaryAccountState=0;
	save();
	return ret;
}
///////////////////////
public final boolean setMainAccount(SipAccount account)
{
  try
  {
	  if(app.logLevel>=5) app.log(5, "EVENT, (accounts) set main account: " + account.toLogString(),false);
	  if(addOrMerge(account,1, false)!=null) return true;	  
  }
  catch(Throwable e) {app.reportException(2, "(accounts) SwitchMain", e); }
  return false;
}
////////////////////////
public final SipAccount findMainAccount()
{
  try
  {
      if (accounts == null) {return null;}
      for(Iterator ita = accounts.iterator(); ita.hasNext( ); )
	  {
	    SipAccount acc = (SipAccount) ita.next();
		
		if(acc==null) continue;
		else if(acc.mainLevel>=1) {if(acc.enabled) return acc;}
	  }
  }
  catch(Throwable e) {app.reportException(2, "(accounts) GetMainIfExists", e); }
  return null;  
}
///////////////////////
public final boolean hasSecondary()
{
	if(accounts==null) return false;
	if(secondaryState==0) return false;
	if(secondaryState==1) return true;
	
	if(accounts.size()<1) 
	{
		secondaryState=0;
		return false;
	}

	try
	{
	  for(Iterator ita = accounts.iterator(); ita.hasNext( ); )
	  {
	    SipAccount acc = (SipAccount) ita.next();
	    
		if(acc==null) continue;
		else if(acc.mainLevel>=1) continue;
		else if(acc.excluded) continue;
		else
		{
			if(acc.enabled) 
			{
				secondaryState=1;
				return true;
			}
		}
	  }
	  secondaryState=0;	
	  return false;
    }
	catch(Throwable e) {app.logException(2, "(accounts) HasSecondary", e);	}
	return false;
}
////////////////////////////
public final void save()
{
	if(!loading)
	{
		try
		{
			// Format -1 with no prefix, no state and ";" matches the delimiter that loadFromString
			// expects first.
			String out = serialize(-1, "",false,";");
			app.extraRegisterAccounts=out;
			app.saveSetting("extraregisteraccounts", out);
		}
		catch(Throwable e) {app.logException(2, "(accounts) Save", e);}
	}
}
////////////////////////////
public final int countSecondary()
{
	int secondarycount = 0;
	try
	{
      if(accounts==null) return 0;
	  if( secondaryState==0) return 0;

      if(accounts.size()<1) return 0;

      for(Iterator ita = accounts.iterator(); ita.hasNext( ); )
	  {
	    SipAccount acc = (SipAccount) ita.next();            
        if(acc==null) continue;
        else if(acc.mainLevel>=1) continue;
        else if(acc.enabled) secondarycount++;
	  }
	}
	catch(Throwable e) {app.logException(2, "(accounts) SecondaryCount", e);}
	return secondarycount;
}
////////////////////////////
public final String getRegStateString(SipAccount acc)
{
  try
  {
	if(app==null) return "Not started";
	if(!acc.isValid()) return "Invalid";
	if(!acc.enabled) return "Disabled";
	PacketListener pl = app.packetListener;
	if(pl!=null && pl.worker!=null)
	{
	  MediaStream chan = acc.getChannel(-1);
	  if(chan==null)
	  {
		if(!hasAccount(acc)) return "No account";
		if(acc.password.length()<1) return "Missing password";
		return "Not started";
	  }
	  int state = chan.regState;
	  String statestr;
	  if(state==0) statestr="Connecting...";
	  else if(state==1) statestr="Connected";
	  else if(state==2) statestr="Failed";
	  else if(state==3) statestr="Unregistered";
	  else statestr="Unknown";
	  // Detail text is appended only for non-connected states. Example: regState 2 with
	  // regStatusText "timeout" gives "Failed (timeout)", while state 1 always gives just
	  // "Connected".
	  if(state!=1 && state>=0 && state<=3 && chan.regStatusText.length()>0) return statestr + " (" + chan.regStatusText + ")";
	  return statestr;
	}
	if(!hasAccount(acc)) return "Missing";
	return "Not started";
  }
  catch(Throwable e) {app.logException(2, "(accounts) GetAccountRegStateString", e); return "Error";}
}
//////////////////////////// 
public static SipAccount getGlobalAccount()
{
	SipEngine my_engine=SipEngine.instance;
	if(my_engine==null) return null;
	
	try
	{
	  String tmp;
	  SipAccount globalacc = new SipAccount(my_engine);  
	  
	  if(my_engine.sipClient!=null)
	  {
		globalacc.username=my_engine.sipClient.username;	//username  
		globalacc.sipUsername=my_engine.sipClient.sipUsername;
		globalacc.displayName=my_engine.sipClient.displayName;
	  }
	  if(globalacc.username.length()<1) globalacc.username=my_engine.getPreference("username");
      
	  if(globalacc.sipUsername.length()<1) globalacc.sipUsername=my_engine.getPreference("sipusername");
      globalacc.password=my_engine.getPassword();

  	  tmp = my_engine.getConfigString(9366);

	  globalacc.server=tmp;
	  
	  globalacc.proxy=SipEngine.proxyAddress;
      globalacc.realm=my_engine.realm;
	  
	  globalacc.transport=my_engine.transportType;
	  globalacc.registerInterval=my_engine.registerInterval;

	  globalacc.excluded=false;
	  globalacc.mainLevel=1;

	  if((globalacc.username.length()>0 || globalacc.sipUsername.length()>0) && (SipEngine.isValidServer(tmp))) return globalacc;
	}
	catch(Throwable e) {my_engine.reportException(2, "(accounts) GetGlobalAccount",e);}
	return null;
}
///////////////////
public static void setGlobalAccount(SipAccount acc, boolean my_reregister)
{
    SipEngine my_engine = null;
    try {
        if (false == acc.isValid()) {
            return;
        }
        my_engine = SipEngine.instance;
        if (my_engine == null) {
            return;
        }
        acc.mainLevel = 1;
        SipAccount old = getGlobalAccount();
        if (old != null && old.isSame(acc, true)) {
            if (acc.transport >= 0 && old.transport < 0) {
                old.transport = 0;
            }
            return;
        }
        if (my_engine.logLevel >= 5) {
            my_engine.log(5, "EVENT, (accounts) set global account (allow_reg: " + ((my_reregister) ? "true" : "false") + "): " + acc.toLogString(), false);
        }
        // Server, username, password, interval and transport are written only when set, so blanks
        // keep the engine's values. Proxy, SIP username and display name are always written. Realm
        // is written when either side has one, so an empty account realm clears a realm the engine
        // still holds.
        if (acc.server.length() > 0) {
            my_engine.setParameter(888, "serveraddress", acc.server, true, true);
        }
        my_engine.setParameter(888, "proxyaddress", acc.proxy, true, true);
        if (acc.getUsername().length() > 0) {
            my_engine.setParameter(888, "username", acc.getUsername(), true, true);
        }
        my_engine.setParameter(888, "sipusername", acc.sipUsername, true, true);
        my_engine.setParameter(888, "displayname", acc.displayName, true, true);
        if (acc.password.length() > 0) {
            my_engine.setParameter(888, "password", acc.password, true, true);
        }
        if (acc.realm.length() > 0 || my_engine.realm.length() > 0) {
            my_engine.setParameter(888, "realm", acc.realm, true, true);
        }
        if (acc.registerInterval > 0) {
            my_engine.setParameter(888, "registerinterval", Long.toString(acc.registerInterval), true, true);
        }
        if (acc.transport >= 0) {
            my_engine.setParameter(888, "transport", Integer.toString(acc.transport), true, true);
        }
        my_engine.applyParameters();

        // Re-registration needs the request plus either a listener with startState 2, or an engine
        // at startState 0 with registerMode 1, registration enabled, a SIP client and no valid
        // previous global account.
        my_reregister = my_reregister && (((my_engine.packetListener != null) && (my_engine.startState == 2)) || (((my_engine.startState == 0) && (my_engine.registerMode == 1) && my_engine.registerEnabled && (my_engine.sipClient != null)
                && (old == null ? true : !old.isValid()))));
        if (my_reregister) {
            if (my_engine.logLevel >= 3) {
                my_engine.log(3, "EVENT,(accounts) will register global account (started: " + Integer.toString(my_engine.startState) + ") (" + (my_engine.globalAccountSet ? "setglobal" : "firstglobal") + "): " + acc.toLogString(), false);
            }
            if (my_engine.startState != 2) {
                my_engine.sipClient.setState(9);
            }
            my_engine.registerPending = true;
            my_engine.registerState=2;
            
			if(my_engine.packetListener!=null)
			{              
			  my_engine.packetListener.register(5, null, -1, "", (my_engine.globalAccountSet) ? "setglobal" : "firstglobal", "", "", true);
			}
        }
        // The notification is also sent when nothing is re-registered.
        onMainAccountChanged(acc, -1);
    } catch (Throwable e) {if (my_engine != null) { my_engine.reportException(2, "(accounts) SetGlobalAccount", e); } }
}
///////////////
public static void verifyMainAccount(String remoteuri)
{
  boolean trymatch=true;
  
  SipEngine my_engine = null;
    try
    {    
		if(SipEngine.autoSwitchLevel<1) return;
		if(remoteuri==null) remoteuri="";
		if(remoteuri.length()<1 && (SipEngine.autoSwitchLevel<2)) return;
		my_engine = SipEngine.instance;
		
     	if(my_engine == null ) return; 
		
	    AccountManager my_accounts = (AccountManager) ((my_engine.accountManager!=null) ? my_engine.accountManager : null);
		if(my_accounts==null) return;
		if(my_accounts.accounts==null) return;

		if(my_accounts.hasSecondary()==false) return;

		String serverdomain="";
        if(remoteuri.length()>0)
		{
		  if(remoteuri.contains("@"))
		  {
		    // With an "@", the domain comes from the URI. Otherwise it comes from a "d_"+uri
		    // setting, where a leading '#' is stripped and turns off the host comparison below.
		    serverdomain = my_engine.extractDomain(remoteuri,remoteuri);
		  }
		  else
		  {
		    serverdomain = my_engine.readSetting("d_"+remoteuri,"",true);
		    if(serverdomain.length()>0)
			{
			  int serverdomain_len=serverdomain.length();
			  if(serverdomain_len>0) {if(serverdomain.charAt(0)=='#') {serverdomain=serverdomain.substring(1); trymatch = false;}}
			}	  
		  }
          serverdomain = serverdomain.toLowerCase();
		}
		
		long syncwaittime;

		// Example: a URI without a known domain and no anonymous calls gives 6000; an empty URI
		// doubles this to 12000 before another switch is allowed.
		if(serverdomain.length()>0) {syncwaittime=3000;}
		else if(remoteuri.length()>0 && SipEngine.allowAnonymous) {syncwaittime=12000;}
		else {syncwaittime=6000;} 		 
		if(remoteuri.length()<1) syncwaittime=syncwaittime*2;
        if(SipEngine.autoSwitchLevel<3 && my_engine.lastSyncTime!=0 && (SystemClock.elapsedRealtime() - my_engine.lastSyncTime)<syncwaittime && (SystemClock.elapsedRealtime() - my_engine.lastSyncTime) >= 0) {return;}
		   
		SipAccount old_global = getGlobalAccount();
		if(old_global==null) {return;}		
       				 
		int callerscore = old_global.getScore();
        // A current account scoring 35 or more whose server matches neither the host nor the base
        // domain of the target is capped at 35, so it no longer blocks the switch.
        if(callerscore>=35 && serverdomain.length()>0)
		{
		  if(trymatch) {if(!my_engine.normalizeHost(0,serverdomain).equalsIgnoreCase(my_engine.normalizeHost(0,old_global.getServerName())) && !my_engine.getBaseDomain(my_engine.normalizeHost(0,serverdomain)).equalsIgnoreCase(my_engine.getBaseDomain(my_engine.normalizeHost(0,old_global.getServerName())))) {callerscore=35;}}
		}
		if(callerscore>=40) return;
		// A score from 10 to 19, with no URI, no channel and a user name, also keeps the current
		// account.
		if(callerscore>=10 && callerscore<20 && remoteuri.length()<1 && old_global.getChannel(-1)==null && old_global.getUsername().length()>0) return;

		// Scores of 40 or more returned above, so callerscore+2 is at most 41 and the minimum
		// score passed on is always 50.
		int maxscore=callerscore+2;
		if(maxscore<50) {maxscore=50;}
		   
		SipAccount match = my_accounts.getBestAccount(maxscore, "", serverdomain, "");
		if(match==null || (match==old_global) || match.matchesPartial(old_global)) {return;}

		if(my_engine.logLevel>=5) my_engine.log(5, "EVENT, (accounts) auto switch main account for " + remoteuri + " / " + serverdomain + " from old: " + old_global.toLogString(),false);

	    if(my_accounts.setMainAccount(match)==false) return;

		// After a switch, the engine is flagged for a new login and an account-change notice, and
		// the first change time is kept.
		my_engine.loginState=1;
		my_engine.loginTime = 0;
		if(my_engine.connectState==1) my_engine.connectState=3;
		my_engine.accountChanged=true;
		my_engine.accountChangeNotify=true;
		my_engine.accountChangeTime = SystemClock.elapsedRealtime();
		if(my_engine.firstAccountChangeTime==0) {my_engine.firstAccountChangeTime = my_engine.accountChangeTime;}
		if(my_engine.pendingRelogin) {my_engine.pendingRelogin = false;}

		if(remoteuri.length()>0)
		{
		  my_engine.log(1, "EVENT, main account changed to: " + match.toDisplayString(),false);
		}
    	else
    	{
	      my_engine.log(1, "EVENT, account switched to: " + match.toDisplayString(),false);
        }
    }
    catch (Throwable e) {if(my_engine!=null) my_engine.logException(5,"(accounts) VerifyMainAccount",e);}
}
///////////////////
public final boolean loadFromString(String receivedaccounts)
{
  try
  {	  
	 if(receivedaccounts==null) return false;
	 if(receivedaccounts.length()<3) return false;
	 
	if(app.logLevel>=7) app.log(7, "EVENT,(accounts) load from string: " + receivedaccounts,false);
	 
	 if (receivedaccounts.equalsIgnoreCase("null"))
	 {
	   reset();
	   return true;
	 }

	 SipAccount acc=null, accnew=null, firstmain=null;
	 String tmp="", tmpall="", tmall="";
	 String del=";";
	 
	 loading=true;
	 
     if (receivedaccounts.contains(";")==false && (receivedaccounts.charAt(receivedaccounts.length()-1)=='#')) 
     {
       del = "#";
     }
	 // The appended delimiter terminates the last token so firstToken returns it like the others.
	 tmpall=receivedaccounts + del;
	 
	 boolean ret=false;
     int errcntnotinc=0;
	 for (int c = 0; c < 100; c++)
     {         
	  if(tmpall.length()<1) break;

	  tmp = app.firstToken(-1,tmpall, false, del);

      tmall = app.removeFirstToken(-1,tmpall, false, del);
      tmpall=tmall;

      // An empty token raises the failure count here and again below, because no account results
      // from it.
      if(tmp.length()<1)
	  {
        errcntnotinc++;
        if(errcntnotinc>5) {break;}
	  }
	  
	  if (tmp.indexOf("[DISABLED]")!=0)
	  {
      acc=null; accnew=null;
	  if(tmp.length()>=1) 
	  {
	   acc = new SipAccount(app);
	   
	   if(acc.parse(tmp))
       {		  
         accnew=addOrMerge(acc, -1,false);
	   }
	  }
	  if(accnew!=null)
	  {	  	 	 
	    errcntnotinc=0;
		// Only the first main account keeps its level; later mains from the same string are
		// demoted to 0.
		if(accnew.mainLevel>0)
		{
          if(firstmain==null) {firstmain=accnew;}
		  else {if(firstmain!=accnew) {accnew.mainLevel=0;}}
		}
		ret = true;
	  }
      else {errcntnotinc++; if(errcntnotinc>5) break;}
	  }
	 }
	 loading=false;
	 
	 if(ret) save();
	 return ret;
    }
    catch(Throwable e) {app.logException(2, "(accounts) LoadFromString", e);}
	// loading is cleared on the exception path too; otherwise every later save() would be
	// suppressed.
	loading=false;
	return false;
}
///////////////////////////
public static boolean loadFromPreference(String receivedaccounts)
{
  SipEngine my_engine = SipEngine.instance;
  if(my_engine==null) return false;

	 if(receivedaccounts==null || receivedaccounts.length()<1) receivedaccounts=my_engine.getPreference("extraregisteraccounts");
	 if(receivedaccounts==null) return false;
	 if(receivedaccounts.length()<3) return false;
	 
	 if (receivedaccounts.equalsIgnoreCase("null"))
	 {
	   my_engine.extraRegisterAccounts="";
	   my_engine.secondaryAccountState=0;
	   AccountManager my_accounts = (AccountManager) ((my_engine.accountManager!=null) ? my_engine.accountManager : null);
	   if(my_accounts != null)
	   {
		 my_accounts.reset();
	   }
	   return true;
	 }
	 
	 boolean ret=false;
	 boolean ignoresingle=false;
	 
	 AccountManager my_accounts = (AccountManager) ((my_engine.accountManager!=null) ? my_engine.accountManager : new AccountManager(my_engine));
     
	 ret=my_accounts.loadFromString(receivedaccounts);
	 
	 // a single loaded account that equals the global account is not kept
	 if(ret && my_accounts.accounts!=null && my_accounts.accounts.size()==1)
	 {
	   SipAccount globalacc = getGlobalAccount();
	   if(globalacc!=null && ((SipAccount) my_accounts.accounts.get(0)).isSame(globalacc, false))
	   {
		 if(my_engine.logLevel>=5) my_engine.logMessage(5, "EVENT, (accounts) ignore main account only with exactmatch: ".concat("true"));
		 ignoresingle=true;
	   }
	 }

    if(!ret || ignoresingle)
    {
       return false;
    }

	my_engine.accountManager=my_accounts;            

    return true;
}
///////////////
public static boolean hasOtherAccount(String server)
{
      SipEngine my_engine = SipEngine.instance;
      if(my_engine==null) return (server.length()>=3);
      if(my_engine.accountManager==null || my_engine.accountManager.accounts==null) return (server.length()>=3);
      SipAccount tmp_ac = new SipAccount(my_engine);
      if(tmp_ac.parse(server)==false) return (my_engine.accountManager.accounts.size()<=0);
      my_engine=SipEngine.instance;
	  if(my_engine==null) return true;
      AccountManager my_accounts = (AccountManager) ((my_engine.accountManager!=null) ? my_engine.accountManager : null);
	  if(my_accounts==null) return true;
	  if(my_accounts.accounts==null) return true;
	  
      try {
        if(my_accounts.accounts.size()<=0) {return true;}
        
        SipAccount acc=null;
        Iterator ita;
        for(ita = my_accounts.accounts.iterator(); ita.hasNext( ); )
        {
          acc=(SipAccount) ita.next();
          if(acc==null) continue;
          if(acc.enabled==false) continue;
          if(tmp_ac.matchesPartial(acc)) continue;
          return false;
        }
        return true;
      }
      catch(Throwable e) {my_accounts.app.reportException(2, "(accounts) HasOtherAccount", e);}
      return false;
}
////////////////
public final int getAccountDisplayFormat(SipAccount acc)
{
  boolean acc_username_same=false, acc_displayname_same=false;
  try {
  if(acc == null) return 2;
  if(accounts==null) return 2;
  
  String my_username = acc.getUsername();
  String my_displayname = acc.getServerName();

  SipAccount tmp_acc;
  for(Iterator ita = accounts.iterator(); ita.hasNext( ); )
  {
    tmp_acc = (SipAccount) ita.next();
    if(tmp_acc == null) continue;
    if(tmp_acc.matchesExact(acc)) continue;
    String tmp_username = tmp_acc.getUsername();
    String tmp_displayname = tmp_acc.getServerName();
  
    if(!acc_username_same)
    {
      if(tmp_username.equalsIgnoreCase(my_username)) acc_username_same = true;
    }
    if(!acc_displayname_same)
    {
      if(tmp_displayname.equalsIgnoreCase(my_displayname)) acc_displayname_same = true;
    }
    if(acc_username_same && acc_displayname_same) break;
  }
  if(!acc_username_same && my_username.length()>0) {return 4;}
  if(!acc_displayname_same && my_displayname.length()>0) {return 5;}
  return 2;
  }
  catch(Throwable e) {app.logException(5, "(accounts) GetAccountDisplayFormat",e);}
  return 2;
}
///////////////////////////////////
public static boolean isUsableAccount(String server)
{
	SipEngine my_engine = SipEngine.instance;
	if(my_engine == null) {return false;}
	SipAccount acc = new SipAccount(my_engine);
	if(acc.parse(server)==false) return false;
    SipEngine appengine = SipEngine.instance;
	if(appengine!=null)
    {
      AccountManager my_accounts = (AccountManager) ((appengine.accountManager!=null) ? appengine.accountManager : null);
      if(my_accounts!=null)
      {
        if(my_accounts.accounts!=null)
        {
          SipAccount check_acc = my_accounts.find(acc, true);
          if(check_acc!=null)
          {
            return (check_acc.mainLevel>=1 );
          }
          else 
          {
            if(my_accounts.findMainAccount()!=null || (acc.mainLevel<1 && !acc.isGlobalAccount())) {return false;}
          }
        }
        else 
        {
          if(acc.mainLevel<1 && !acc.isGlobalAccount()) {return false;}
        }
      }
      else 
      {
        if(acc.mainLevel<1 && !acc.isGlobalAccount()) {return false;}
      }
    }
    else 
    {
      if(acc.mainLevel<1 && !acc.isGlobalAccount()) {return false;}
    }
	
	return true;
}
///////////////////////////////////
public final boolean deleteAccount(String server)
{
  if(server==null || server.length()<1 || accounts==null) return false;
  SipAccount del_acc = new SipAccount(app);
  if(!del_acc.parse(server)) return false;
  try
  {
	if(accounts!=null)
	{
	  SipAccount acc;
	  for(Iterator ita = accounts.iterator(); ita.hasNext( ); )
	  {
		acc = (SipAccount) ita.next();
		if(!del_acc.matchesExact(acc)) continue;
		ita.remove();
		if(app.logLevel>=5) app.log(5, "EVENT, (accounts) delete (exact match): " + acc.toLogString(),false);
		// del_acc takes the removed entry's data, so the main and global checks use the stored
		// values, not the parsed string.
		del_acc.copyFrom(acc);
		if(del_acc.mainLevel>=1)
		{
		  if(del_acc.isGlobalAccount()) clearGlobalAccount();
		  SipAccount newmain = getMain(2);
		  if(newmain!=null && !newmain.matchesExact(del_acc)) setMainAccount(newmain);
		}
		else secondaryState=-1;
		save();
		return true;
	  }
	  for(Iterator ita = accounts.iterator(); ita.hasNext( ); )
	  {
		acc = (SipAccount) ita.next();
		if(!del_acc.matchesPartial(acc)) continue;
		ita.remove();
		if(app.logLevel>=5) app.log(5, "EVENT, (accounts) delete (partial match): " + acc.toLogString(),false);
		del_acc.copyFrom(acc);
		if(del_acc.mainLevel>=1)
		{
		  if(del_acc.isGlobalAccount()) clearGlobalAccount();
		  SipAccount newmain = getMain(2);
		  if(newmain!=null && !newmain.matchesExact(del_acc)) setMainAccount(newmain);
		}
		else secondaryState=-1;
		save();
		return true;
	  }
	  if(app.logLevel>=5) app.log(5, "EVENT, (accounts) delete not found: " + del_acc.toLogString(),false);
	  return false;
	}
  }
  catch(Throwable e) {app.reportException(2, "(accounts) Del", e);}
  return false;
}
///////////////////////////////////
public final boolean hasAccount(SipAccount acc)
{
  if(acc==null) return false;
  return find(acc, false)!=null;
}
///////////////////////////////////
public final SipAccount find(SipAccount acc, boolean allowpartial)
{
  if(acc==null) return null;
  try
  {
	if(accounts!=null)
	{
	  boolean found_disabled=false;
	  SipAccount tmp_acc;
	  for(Iterator ita = accounts.iterator(); ita.hasNext( ); )
	  {
		tmp_acc = (SipAccount) ita.next();
		if(acc.matchesExact(tmp_acc))
		{
		  if(tmp_acc.enabled) return tmp_acc;
		  found_disabled=true;
		}
	  }
	  if(found_disabled)
	  {
		for(Iterator ita = accounts.iterator(); ita.hasNext( ); )
		{
		  tmp_acc = (SipAccount) ita.next();
		  if(acc.matchesExact(tmp_acc)) return tmp_acc;
		}
	  }
	  if(allowpartial)
	  {
		for(Iterator ita = accounts.iterator(); ita.hasNext( ); )
		{
		  tmp_acc = (SipAccount) ita.next();
		  if(acc.matchesPartial(tmp_acc)) return tmp_acc;
		}
	  }
	}
  }
  catch(Throwable e) {app.reportException(2, "(accounts) Find", e);}
  return null;
}
///////////////////////////////////
public final SipAccount findForChannel(MediaStream chan)
{
  SipAccount found=null;
  try
  {
	if(accounts==null) return null;
	int bestscore=0;
	for(Iterator ita = accounts.iterator(); ita.hasNext( ); )
	{
	  SipAccount acc = (SipAccount) ita.next();
	  if(acc!=null && !acc.excluded)
	  {
		int score = acc.matchScore(chan);
		if(score>bestscore) {found=acc; bestscore=score;}
	  }
	}
  }
  catch(Throwable e) {app.reportException(2, "(accounts) FindForEp", e);}
  return found;
}
///////////////////////////////////
public final SipAccount getMain(int mode)
{
  try
  {
	SipAccount main = findMainAccount();
	if(main!=null) return main;
	// first pass considers only enabled accounts
	for(int pass=0; pass<2; pass++)
	{
	  if(accounts!=null)
	  {
		SipAccount acc;
		for(Iterator ita = accounts.iterator(); ita.hasNext( ); )
		{
		  acc = (SipAccount) ita.next();
		  if(acc==null || (pass==0 && !acc.enabled) || !acc.fromGlobal || !acc.canRegister(-1) || !acc.isReady(false)) continue;
		  return acc;
		}
		for(Iterator ita = accounts.iterator(); ita.hasNext( ); )
		{
		  acc = (SipAccount) ita.next();
		  if(acc==null || (pass==0 && !acc.enabled) || !acc.canRegister(-1) || !acc.isReady(false)) continue;
		  return acc;
		}
		for(Iterator ita = accounts.iterator(); ita.hasNext( ); )
		{
		  acc = (SipAccount) ita.next();
		  if(acc==null || (pass==0 && !acc.enabled) || !acc.fromGlobal) continue;
		  return acc;
		}
		for(Iterator ita = accounts.iterator(); ita.hasNext( ); )
		{
		  acc = (SipAccount) ita.next();
		  if(acc==null || (pass==0 && !acc.enabled) || !acc.isGlobalAccount()) continue;
		  return acc;
		}
	  }
	  if(mode>0)
	  {
		SipAccount globalacc = getGlobalAccount();
		if(globalacc!=null)
		{
		  if(pass==0)
		  {
			SipAccount existing = find(globalacc, true);
			// Pass 0 skips a global account whose stored copy is disabled. Pass 1 returns it
			// anyway.
			if(existing!=null && !existing.enabled) continue;
		  }
		  globalacc.fromGlobal=true;
		  return globalacc;
		}
	  }
	}
	if(mode>1)
	{
	  if(accounts!=null)
	  {
		for(Iterator ita = accounts.iterator(); ita.hasNext( ); )
		{
		  SipAccount acc = (SipAccount) ita.next();
		  if(acc!=null && acc.mainLevel>=1) return acc;
		}
		SipAccount best = getBestAccount(-1, "", "", "");
		if(best!=null) return best;
	  }
	}
  }
  catch(Throwable e) {app.reportException(2, "(accounts) GetMain", e);}
  return null;
}
///////////////////////////////////
public final SipAccount getBestAccount(int minscore, String user, String domain, String proxy)
{
  try
  {
	int bestscore=-1;
	if(domain.length()<1 && proxy.length()<1 && user.length()<1)
	{
	  SipAccount best=null;
	  for(Iterator ita = accounts.iterator(); ita.hasNext( ); )
	  {
		SipAccount acc = (SipAccount) ita.next();
		if(acc!=null && acc.isValid() && acc.enabled)
		{
		  int score = acc.getScore();
		  if(score>bestscore && score>=minscore) {best=acc; bestscore=score;}
		}
	  }
	  return best;
	}
	SipAccount best=null;
	for(int level=0; level<3; level++)
	{
	  for(Iterator ita = accounts.iterator(); ita.hasNext( ); )
	  {
		SipAccount acc = (SipAccount) ita.next();
		if(acc!=null && acc.isValid() && acc.enabled)
		{
		  int score = acc.getScore();
		  if(score>bestscore && score>=minscore && acc.matches(level, user, domain, proxy)) {best=acc; bestscore=score;}
		}
	  }
	  if(best!=null) return best;
	}
	if((domain.length()>0 || proxy.length()>0) && user.length()>0)
	{
	  for(int level=0; level<3; level++)
	  {
		for(Iterator ita = accounts.iterator(); ita.hasNext( ); )
		{
		  SipAccount acc = (SipAccount) ita.next();
		  if(acc!=null && acc.isValid() && acc.enabled)
		  {
			int score = acc.getScore();
			if(score>bestscore && score>=minscore && (acc.matches(level, user, "", "") || acc.matches(level, "", domain, proxy))) {best=acc; bestscore=score;}
		  }
		}
		if(best!=null) return best;
	  }
	}
  }
  catch(Throwable e) {app.reportException(2, "(accounts) GetBestAccount", e);}
  return null;
}
///////////////////////////////////
public static void onMainAccountChanged(SipAccount acc, int channelid)
{
  SipEngine my_engine = null;
  try
  {
	int eventmode = SipEngine.accountEventMode;
	if(eventmode==0) return;
	if(eventmode==1 && SipEngine.autoSwitchLevel==0) return;
	my_engine = SipEngine.instance;
	if(my_engine==null) return;
	if(acc==null && my_engine.accountManager!=null)
	{
	  PacketListener pl = my_engine.packetListener;
	  if(pl!=null)
	  {
		MediaStream chan = pl.getChannel(channelid, false);
		if(chan!=null) acc = my_engine.accountManager.findForChannel(chan);
	  }
	}
	if(acc==null) return;
	if(channelid<0)
	{
	  String accstr = acc.format(2);
	  String lastevent = my_engine.lastAccountEvent;
	  if(lastevent!=null && lastevent.length()>0 && my_engine.lastAccountEvent.equalsIgnoreCase(accstr)) return;
	  my_engine.lastAccountEvent = accstr;
	}
	if(SipEngine.accountEventMode<2)
	{
	  AccountManager my_accounts = my_engine.accountManager;
	  if(my_accounts==null || my_accounts.accounts==null || !my_accounts.hasSecondary()) return;
	}
	my_engine.sendEvent(511, "ACCOUNT," + Integer.toString(channelid) + ",1," + acc.format(2) + "," + acc.format(3), false);
  }
  catch(Throwable e) {if(my_engine!=null) my_engine.reportException(2, "(accounts) OnMainAccountChanged", e);}
}
///////////////////////////////////
public final String serialize(int format, String mainprefix, boolean withstate, String separator)
{
  try
  {
	if(accounts==null) return "";
	if(separator.length()<1) separator=";";
	StringBuilder builder = new StringBuilder();
	for(Iterator ita = accounts.iterator(); ita.hasNext( ); )
	{
	  SipAccount acc = (SipAccount) ita.next();
	  if(acc==null || (format>1 && !acc.enabled)) continue;
	  int accformat;
	  if(format==3) accformat = getAccountDisplayFormat(acc);
	  else accformat = format;
	  if(builder.length()>0)
	  {
		if(acc.mainLevel>0)
		{
		  // the main account is always placed first
		  builder.insert(0, mainprefix + acc.format(accformat) + (withstate ? " [" + getRegStateString(acc) + "]" : "") + separator);
		  continue;
		}
		builder.append(separator);
		builder.append(acc.format(accformat));
		if(withstate)
		{
		  builder.append(" [");
		  builder.append(getRegStateString(acc));
		  builder.append("]");
		}
		continue;
	  }
	  // A main entry that comes first gets the prefix appended here, and only when the prefix is
	  // non-empty.
	  if(acc.mainLevel>0 && mainprefix.length()>0) builder.append(mainprefix);
	  builder.append(acc.format(accformat));
	  if(withstate)
	  {
		builder.append(" [");
		builder.append(getRegStateString(acc));
		builder.append("]");
	  }
	}
	return builder.toString();
  }
  catch(Throwable e) {app.logException(2, "(accounts) ToString", e); return "";}
}
///////////////////////////////////
public static void clearGlobalAccount()
{
  SipEngine my_engine = SipEngine.instance;
  if(my_engine==null) return;
  try
  {
	if(my_engine.logLevel>=5) my_engine.log(5, "EVENT, (accounts) clear global account", false);
	my_engine.setParameter(888, "serveraddress", "", true, true);
	my_engine.setParameter(888, "username", "", true, true);
	my_engine.setParameter(888, "sipusername", "", true, true);
	my_engine.setParameter(888, "displayname", "", true, true);
	my_engine.setParameter(888, "realm", "", true, true);
	my_engine.applyParameters();
	if(my_engine.sipClient!=null) my_engine.sipClient.clearAccount();
  }
  catch(Throwable e) {my_engine.reportException(2, "(accounts) ClearGlobalAccount", e);}
}
}
