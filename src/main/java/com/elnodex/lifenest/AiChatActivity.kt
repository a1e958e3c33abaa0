package com.elnodex.lifenest

class AiChatActivity : BaseActivity()
