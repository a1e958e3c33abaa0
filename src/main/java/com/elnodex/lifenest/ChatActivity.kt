package com.elnodex.lifenest

class ChatActivity : BaseActivity()
