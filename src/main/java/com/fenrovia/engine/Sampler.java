/*
 * Declares a package-private class with one float-typed sample method.
 */
package com.fenrovia.engine;

class Sampler
{
	float sample()
	{
		throw null;
	}
}
