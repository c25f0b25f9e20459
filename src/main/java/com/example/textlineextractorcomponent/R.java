package com.example.textlineextractorcomponent;

public final class R {
  private R() {}
}
