package com.veltazo.lib;

public final class R
{
}
