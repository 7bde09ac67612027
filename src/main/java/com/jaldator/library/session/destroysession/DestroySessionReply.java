package com.jaldator.library.session.destroysession;

import com.jaldator.library.BaseReply;

/**
 * The gateway's reply to DestroySession: its result alone.
 */
public class DestroySessionReply extends BaseReply {
}
